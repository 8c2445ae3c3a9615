/*
 * Serves the login form, its submission and logout. GET puts an empty LoginPassword under "item"
 * for the form to bind, and POST binds the submitted one back under the same name, passes it to
 * AuthenticationService.authorize and redirects by the outcome. Logout delegates to the same
 * service and then sends the user to /client_login.
 */
package systems.solririx.usb.auth.pages;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

import systems.solririx.shared.config.WebConstants;
import systems.solririx.shared.config.WebContext;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.utils.AuthenticationService;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;

@Controller
@RequestMapping("/login")
public class LoginPage {
    public final AuthenticationService userService;
    public final WebContext.LocalWebContext context;


    public LoginPage(AuthenticationService userService, WebContext context) {
        this.userService = userService;
        // Wraps the shared context with the pages.login prefix.
        this.context = WebContext.LocalWebContext.of("pages.login", context);
    }

    @GetMapping
    public String start(@RequestParam(required = false) String message, Model model) {
        if (message != null) {
            model.addAttribute("message", message);
        }
        model.addAttribute("item", new LoginPassword());
        return WebConstants.asPage("/login", "/login");
    }

    @PostMapping
    public String login(@RequestParam(required = false) String message,
                        @ModelAttribute("item") LoginPassword pwd,
                        Model model, HttpServletRequest request) {
        // @ModelAttribute has already put the bound pwd into the model under "item", so this reads
        // that same object.
        LoginPassword password = (LoginPassword) model.getAttribute("item");
        if (message != null) {
            model.addAttribute("message", message);
        }

        UserTokenDTO res = userService.authorize(password);
        // A null result means authorization failed; the user goes back to /client_login with the
        // user_not_found message key.
        if (res == null) {
            return WebConstants.withMessage("user_not_found", WebConstants.asRedirect("/client_login", ""));
        }
        // "redirect" is a request attribute, not a parameter, so only server-side code earlier in
        // the request can set it; without it the user lands on /.
        if (request.getAttribute("redirect") != null) {
            return WebConstants.asRedirect("", String.valueOf(request.getAttribute("redirect")));
        }
        return WebConstants.asRedirect("/", "");
    }

    @GetMapping("/logout")
    public String logOut(Model model) {
        userService.logout();
        return WebConstants.asRedirect("/client_login", "");
    }
}
