/*
 * Serves the site root. It fills the model with breadcrumbs, the current user's login, their roles
 * and their purchases, then renders the index page.
 */
package systems.solririx.usb.auth.pages;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import systems.solririx.shared.config.WebConstants;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.forms.BreadCrumbs;
import systems.solririx.usb.auth.client.SecurityUtilsHolder;
import systems.solririx.usb.auth.service.ProfilePageService;
import systems.solririx.usb.auth.service.PurchaseService;

@Controller
@RequestMapping("/")
public class WelcomePage extends SecurityUtilsHolder implements BreadCrumbs {

    public WelcomePage(WebContext context) {
        super(context);
    }

    @GetMapping
    public String welcome(Model model){
        // The value CUSTOM is passed, but createBreadCrumbs here ignores the type. The id is the
        // current user's.
        model.addAttribute("crumbs", createBreadCrumbs(CUSTOM, getCurrentUser()));
        // The login is read from the session's user data, not from a repository.
        model.addAttribute("user", getUtils().get().getUserData().getLogin());
        PurchaseService service = getBean(PurchaseService.class);
        model.addAttribute("roles", getBean(ProfilePageService.class).myRoles());
        // findMy takes no argument, so the service picks which purchases to return.
        model.addAttribute("purchases", service.findMy());
        return WebConstants.asPage("/index", "/index");
    }

    /**
     * Returns three fixed crumbs on every call. The profile crumb uses the numeric id path instead
     * of the login path used elsewhere; for example, id 5 gives /auth/profile/view/5.
     */
    public Map<String, String> createBreadCrumbs(int type, Long id) {
        Map<String, String> crumbs = new HashMap<>();
        crumbs.put("pages.profile.view", "/auth/profile/view/" + id);
        crumbs.put("menu.pages.profile.shop", "/auth/profile/shop");
        crumbs.put("virtualloginpasswordpage.virtualloginpassword.title","/auth/vlp/list");
        return crumbs;
    }
}
