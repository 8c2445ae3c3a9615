/*
 * Serves the /client_login form and handles its submission. GET binds an empty LoginPassword under
 * item and renders the login page. POST passes the submitted login, password and two-factor code
 * to AuthClient. On success the token goes into the model as ___token___, and the user is
 * redirected to the session's redirect attribute or to the root. Failures redirect back to
 * /client_login with a message.
 */
package systems.solririx.auth.client.remote;

import static systems.solririx.shared.config.WebConstants.asPage;
import static systems.solririx.shared.config.WebConstants.asRedirect;
import static systems.solririx.shared.config.WebConstants.withMessage;

import java.util.Objects;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.WebRequest;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.shared.config.WebConstants;

@Controller
@RequestMapping("/client_login")
public class ClientAuthController {

    private final AuthClient client;

    public ClientAuthController(AuthClient client) {
        this.client = client;
    }

    @GetMapping
    public String start(@RequestParam(required = false) String message, Model model, WebRequest request) {

        // An optional message, such as one passed by a failed POST redirect, is handed on to the
        // page.
        if (message != null) model.addAttribute("message", message);
        // The empty form object is bound under item, the same name the POST handler reads back.
        model.addAttribute("item", new LoginPassword());
        return asPage("/login", "/login");
    }


    @PostMapping
    public String login(@RequestParam(required = false) String message, @ModelAttribute("item") LoginPassword pwd, Model model, WebRequest request) {

        // Reads the form from the model under item, where Spring has placed the bound pwd
        // argument.
        LoginPassword password = (LoginPassword) model.getAttribute("item");
        if (message != null) model.addAttribute("message", message);
        // Renders the page directly without a redirect, so no message is attached.
        if (password == null) return WebConstants.asPage("/login", "");
        try {
            String res = client.login(password.getLogin(), password.getPassword(), password.getTwoFactorCode());
            // A null token string is treated as an unknown user.
            if (res == null) return withMessage("user_not_found", asRedirect("/client_login", ""));
            model.addAttribute("___token___", res);
        } catch (RuntimeException e) {
            // Empty-body errors from AuthClient contain "not able" and are shown as
            // user_not_found; other runtime errors are shown with their own message, such as "User
            // login password is incorrect".
            if (e.getMessage().contains("not able"))
                return withMessage("user_not_found", asRedirect("/client_login", ""));
            return withMessage(e.getMessage(), asRedirect("/client_login", ""));

        }

        // Reads the redirect attribute from session scope. String.valueOf turns a missing
        // value into the text "null", which falls back to the root.
        String url = String.valueOf(request.getAttribute("redirect", RequestAttributes.SCOPE_SESSION));
        // A stored URL is used as the redirect target exactly as it was saved.
        if (!Objects.equals(url, "null")) return asRedirect("", url);
        return asRedirect("/", "");
    }
}
