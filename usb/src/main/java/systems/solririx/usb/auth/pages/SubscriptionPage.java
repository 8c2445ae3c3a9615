/*
 * Provides the admin list, add and edit pages for subscriptions through the shared form support,
 * backed by SubscriptionService. Access is limited to admins. Each page state gets a breadcrumb
 * that points either to the add page or to the list.
 */
package systems.solririx.usb.auth.pages;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.usb.auth.SecurityBasedPage;
import systems.solririx.usb.auth.client.utils.SecurityUtils;
import systems.solririx.usb.auth.entity.Subscription;
import systems.solririx.usb.auth.entity.SubscriptionForm;
import systems.solririx.usb.auth.service.SubscriptionService;

@WebFormsSupport( value = SubscriptionService.class, enableEdit = true, enableList = true, enableAdd = true)
@Controller
@RequestMapping("/admin/subscriptions")
public class SubscriptionPage extends SecurityBasedPage<Subscription, SubscriptionForm> {
    public SubscriptionPage(WebContext context) {
        super(context);
    }

    @Override
    public void prePageCheck(Long id){
        if(!getBean(SecurityUtils.class).isAdmin()){
            throw new AccessDeniedException("Only admin can access this page");
        }
        super.prePageCheck(id);
    }

    /**
     * Type ADD gets only the add crumb. Any other value gets only the list crumb.
     */
    public Map<String, String> createBreadCrumbs(int type, Long id) {
        // A new mutable map is built on each call. The two conditions below are exact opposites,
        // so the map always holds exactly one entry.
        Map<String, String> crumbs = new HashMap<>();
        if (type == ADD) {
            crumbs.put("menu.pages.subscriptions.add", "/admin/subscriptions/add");
        }
        if (type != ADD) {
            crumbs.put("menu.pages.subscriptions", "/admin/subscriptions/list");
        }
        return crumbs;
    }
}
