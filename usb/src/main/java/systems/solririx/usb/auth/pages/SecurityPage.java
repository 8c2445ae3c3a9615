/*
 * Serves the two-factor settings page for a signed-in user. It loads the login record that matches
 * the session's login and makes sure the two-factor flag is not null. It then masks the password
 * and passes the record, together with a two-factor bar code, to the view.
 */
package systems.solririx.usb.auth.pages;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebConstants;
import systems.solririx.shared.config.WebContext;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.SecurityUtilsHolder;
import systems.solririx.usb.auth.service.LoginPasswordService;

@Controller
@RequestMapping("/auth/security")

public class SecurityPage extends SecurityUtilsHolder {

    private final LoginPasswordService loginPasswordService;

    public SecurityPage(WebContext context, LoginPasswordService loginPasswordService) {
        super(context);
        this.loginPasswordService = loginPasswordService;
    }


    @GetMapping("/twofactor")
    @WithRole("ROLE_USER")
    public String twoFactor(Model model){
        String login = getUtils().get().getUserData().getLogin();

        // The call to orElseThrow has no supplier, so a login with no matching record throws
        // NoSuchElementException.
        LoginPassword user = loginPasswordService.findUserByLogin(login).orElseThrow();

        // A missing flag is set to false, so the view gets a definite value.
        if(user.getTwoFactor() == null) {
            user.setTwoFactor(false);
        }
        // The password is overwritten before the record goes into the model, so the stored value
        // is not given to the template.
        user.setPassword("**hidden**");

        model.addAttribute("login", user);
        model.addAttribute("qrCode", getUtils().get2factorBarCodeForUser(loginPasswordService));

        return WebConstants.asPage("/2security", "/index");
    }
}
