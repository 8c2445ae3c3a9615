/*
 * Serves a user's profile pages: viewing a profile with its two-factor QR code, editing it through
 * the form handling inherited from SecurityBasedPage, browsing active subscriptions and buying
 * one. The view, shop, buy and proceedBuy handlers call prePageCheck first, and viewByLogin
 * reaches that check through view; addEdit relies on its annotations instead. Services are fetched
 * per request through getBean, except LoginPasswordService, which is injected. The handlers
 * written here build their breadcrumbs with type CUSTOM.
 */
package systems.solririx.usb.auth.pages;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.Id;
import systems.solririx.shared.annotations.security.SelfOnlyRole;
import systems.solririx.shared.config.WebConstants;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.forms.OnSaveListener;
import systems.solririx.shared.controller.forms.OnSaveListenerImpl;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.exceptions.ItemNotUserException;
import systems.solririx.shared.repository.QueryCase;
import systems.solririx.usb.auth.SecurityBasedPage;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.client.entity.UserDataForm;
import systems.solririx.usb.auth.client.utils.SecurityUtils;
import systems.solririx.usb.auth.entity.Purchase;
import systems.solririx.usb.auth.entity.Subscription;
import systems.solririx.usb.auth.exception.NeedAuthorizationException;
import systems.solririx.usb.auth.pages.validators.UserDataChecker;
import systems.solririx.usb.auth.service.LoginPasswordService;
import systems.solririx.usb.auth.service.ProfilePageService;
import systems.solririx.usb.auth.service.PurchaseService;
import systems.solririx.usb.auth.service.SubscriptionService;

@WebFormsSupport(value = ProfilePageService.class, enableEdit = true)
@Controller
@RequestMapping("/auth/profile")
public class ProfilePage extends SecurityBasedPage<UserData, UserDataForm> {
    private static final Logger log = LoggerFactory.getLogger(ProfilePage.class);
    /**
     * Profile-scoped context with the pages.profile prefix; getContext returns it in place of the
     * context passed to super.
     */
    private final WebContext.LocalWebContext context;
    /**
     * Injected rather than fetched with getBean; view uses it for the QR code and for the login
     * record's id.
     */
    private final LoginPasswordService loginPasswordService;


    public ProfilePage(WebContext context,
                       LoginPasswordService loginPasswordService) {
        super(context);
        this.context = WebContext.LocalWebContext.of("pages.profile", context);
        this.loginPasswordService = loginPasswordService;
    }


    @SelfOnlyRole
    @Override
    public String addEdit(@PathVariable("id") @Id(checker = UserDataChecker.class) Long id, Model model) {
        return super.addEdit(id, model);
    }

    /** A field left blank is stored as null: no phone means the restore goes by mail, no photo the default. */
    @InitBinder
    public void blankAsNull(WebDataBinder binder) {
        // Each bound String is also trimmed, so a phone entered as only spaces ends up null as
        // well.
        binder.registerCustomEditor(String.class, new StringTrimmerEditor(true));
    }

    @Override
    public WebContext.LocalWebContext getContext() {
        return context;
    }


    @Override
    public ProfilePageService getService() {
        // The cast relies on @WebFormsSupport naming ProfilePageService.
        return (ProfilePageService) super.getService();
    }

    @GetMapping("/view/{id}")
    public String view(@PathVariable @Id Long id, Model model) throws ItemNotFoundException {
        // Throws before any lookup when nobody is logged in or when a non-admin asks for another
        // user's id.
        prePageCheck(id);
        model.addAttribute("crumbs", createBreadCrumbs(CUSTOM, id));
        ProfilePageService service = getService();
        UserData item = service.findById(id).orElseThrow(() -> new ItemNotFoundException(id));
        model.addAttribute("item", item);
        // SecurityUtils builds the two-factor QR code; it receives only the login service and
        // nothing from item.
        model.addAttribute("qrCode", this.getBean(SecurityUtils.class)
                .get2factorBarCodeForUser(loginPasswordService));
        // "password" holds the id of the login record that matches the profile's login, not a
        // password value.
        model.addAttribute("password", loginPasswordService
                .findUserByLogin(item.getLogin()).get().getId());
        return WebConstants.asPage("/auth/profile", "/index");
    }

    @GetMapping("/shop")
    public String shop(Model model) {
        // A null id skips the ownership test, so any logged-in user may open the shop.
        prePageCheck(null);
        model.addAttribute("crumbs", createBreadCrumbs(CUSTOM, null));

        SubscriptionService service = getBean(SubscriptionService.class);
        // Lists only subscriptions whose active field is true.
        Page<Subscription> items = service.find(QueryCase.equalsOf("active", true)
                .bool().specification(), null, null, 0);
        model.addAttribute("subscriptions", items);
        return WebConstants.asPage("/auth/profile", "/purchases");
    }

    @SneakyThrows
    @GetMapping("/shop/buy/{id}")
    public String buy(@PathVariable("id") Long id, Model model) {
        prePageCheck(null);
        model.addAttribute("crumbs", createBreadCrumbs(CUSTOM, null));

        SubscriptionService service = getBean(SubscriptionService.class);
        Subscription item = service.findById(id).orElseThrow(() -> new ItemNotFoundException(id));
        model.addAttribute("subscription", item);
        return WebConstants.asPage("/auth/profile", "/buy");
    }

    @SneakyThrows
    @PostMapping("/shop/buy/{id}")
    public String proceedBuy(@PathVariable("id") Long id, Model model) {
        prePageCheck(null);
        model.addAttribute("crumbs", createBreadCrumbs(CUSTOM, null));
        PurchaseService purchaseService = getBean(PurchaseService.class);
        // On success the returned Purchase is shown on payment_success; any Exception from buy
        // sends the user back to this subscription's buy page with payment.failed, and e is not
        // logged.
        try {
            Purchase purchase = purchaseService.buy(id);
            model.addAttribute("purchase", purchase);
            return WebConstants.asPage("/auth/profile", "/payment_success");
        } catch (Exception e) {
            return WebConstants.withMessage("payment.failed",
                    WebConstants.asRedirect("/auth/profile/shop/buy/" + id, ""));
        }
    }

    @GetMapping("/view/login/{login}")
    public String viewByLogin(@PathVariable String login, Model model) throws ItemNotFoundException {
        // No check runs before the lookup; view applies prePageCheck to the found id, so a
        // non-admin gets ItemNotUserException for another user's login.
        ProfilePageService service = getService();
        UserData res = service.findByLogin(login).orElseThrow(() -> new ItemNotFoundException(login));
        return view(res.getId(), model);
    }

    @Override
    public OnSaveListener<UserData, UserDataForm> onSaveListener() {
        // After a successful save the user is redirected to the saved profile's view page.
        return new OnSaveListenerImpl<UserData, UserDataForm>(context, getPath(), log) {
            @Override
            public String getOkPath(UserData object, UserDataForm userDataForm) {
                return WebConstants.asRedirect("/auth/profile/view/" + object.getId(), "");
            }
        };
    }

    @SneakyThrows
    @Override
    public void prePageCheck(Long id) {
        // The order is login first, then the admin bypass, then ownership. Example: user 5 asking
        // for id 7 gets ItemNotUserException, an admin passes, and a null id passes for any
        // logged-in user.
        SecurityUtils utils = this.getBean(SecurityUtils.class);
        if (utils.getUserDataId() == null) {
            throw new NeedAuthorizationException();
        }
        if (utils.isAdmin()) {
            return;
        }
        if (id != null && !utils.getUserDataId().equals(id)) {
            throw new ItemNotUserException();
        }
    }

    /**
     * Type CUSTOM gives the shop and virtual login links. Any other type links the profile of id, which
     * reads /auth/profile/view/null when id is null.
     */
    public Map<String, String> createBreadCrumbs(int type, Long id) {
        // HashMap gives the crumbs no fixed order.
        final Map<String, String> crumbs = new HashMap<>();
        if (type != CUSTOM) {
            crumbs.put("pages.profile.view", "/auth/profile/view/" + id);
        } else {
            crumbs.put("menu.pages.profile.shop", "/auth/profile/shop");
            crumbs.put("virtualloginpasswordpage.virtualloginpassword.title", "/auth/vlp/list");
        }
        return crumbs;
    }
}
