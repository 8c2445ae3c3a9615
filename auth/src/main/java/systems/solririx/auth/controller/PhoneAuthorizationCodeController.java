/*
 * Serves the most recent phone authorization code for a login over REST. A GET under
 * /api/v2/auth/phone_code passes the login from the path to the code service, which is looked up
 * on each request, and the service's String result becomes the response body.
 */
package systems.solririx.auth.controller;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import systems.solririx.auth.service.PhoneAuthorizationCodeService;
import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.utils.ApplicationContext;

@RestController
@RequestMapping("/api/v2/auth/phone_code")
@WebFormsSupport(PhoneAuthorizationCodeService.class)
@CrossOrigin
public class PhoneAuthorizationCodeController extends ApplicationContext {

    public PhoneAuthorizationCodeController(WebContext context) {
        super(context);
    }

    @GetMapping("/get/{login}")
    @WithRole("ROLE_ADMIN")
    public String getLastCodeByPhoneNumber(@PathVariable("login") String login) {
        return  getCodeService().getLastCodeByPhoneNumber(login);
    }

    /**
     * Resolves the service through the inherited getBean on every call rather than holding it in a
     * field, so the controller needs only the WebContext at construction.
     */
    public PhoneAuthorizationCodeService getCodeService() {
        return getBean(PhoneAuthorizationCodeService.class);
    }
}
