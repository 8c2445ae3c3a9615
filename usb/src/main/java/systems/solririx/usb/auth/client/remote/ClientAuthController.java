/*
 * Serves the remote login form and handles its submission when the remote auth client is enabled.
 * GET /client_login puts an optional message and an empty LoginPassword named item into the model
 * and renders the login page. POST reads the bound form back and calls AuthClient.login with the
 * login, password and two-factor code; on any RuntimeException it redirects back to /client_login
 * with a message. On success it redirects to the URL stored in the session attribute redirect,
 * removing it first, or to the root when none is stored.
 */
package systems.solririx.usb.auth.client.remote;

import java.util.Objects;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.WebRequest;

import systems.solririx.shared.config.WebConstants;
import systems.solririx.usb.auth.client.LoginPassword;

@Controller
@ConditionalOnExpression("${global.auth.client.enabled:false}")
@RequestMapping("/client_login")
public class ClientAuthController {

    private final AuthClient client;

    public ClientAuthController(AuthClient client) {
        this.client = client;
    }

    @GetMapping
    public String start(@RequestParam(required = false) String message, Model model, WebRequest request) {
        if(message != null){
            model.addAttribute("message", message);
        }
        model.addAttribute("item", new LoginPassword());
        return WebConstants.asPage("/login", "/login");
    }


    @PostMapping
    public String login(@RequestParam(required = false) String message, @ModelAttribute("item") LoginPassword pwd, Model model, WebRequest request) {
        // The @ModelAttribute binding places the form in the model under item, so this reads the
        // same object as pwd.
        LoginPassword password = (LoginPassword) model.getAttribute("item");
        if(message != null){
            model.addAttribute("message", message);
        }
        if(password == null){
            return WebConstants.asPage("/login", "");
        }
        try {
            String res = client.login(password.getLogin(), password.getPassword(), password.getTwoFactorCode());
            if(res == null){
                return WebConstants.withMessage("user_not_found", WebConstants.asRedirect("/client_login", ""));
            }
        } catch (RuntimeException e) {
            // AuthClient's empty-body error starts with "not able", so it is shown as the
            // user_not_found key; other messages are passed on as they are.
            if (e.getMessage().contains("not able")) {
                return WebConstants.withMessage("user_not_found", WebConstants.asRedirect("/client_login", ""));
            }
            return WebConstants.withMessage(e.getMessage(), WebConstants.asRedirect("/client_login", ""));
        }
        // The wanted page is kept in the session. String.valueOf turns a missing attribute into the text
        // "null", hence the string comparison below.
        String url = String.valueOf(request.getAttribute("redirect",RequestAttributes.SCOPE_SESSION));
        if(!Objects.equals(url, "null")) {
            // Removed before redirecting, so a later login with no newly stored page goes to the
            // root instead.
            request.removeAttribute("redirect", RequestAttributes.SCOPE_SESSION);
            return WebConstants.asRedirect("", url);
        }
        return WebConstants.asRedirect("/", "");
    }
}
