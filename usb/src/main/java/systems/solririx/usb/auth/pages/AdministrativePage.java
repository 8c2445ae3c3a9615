/*
 * Serves the admin dashboard at /admin. Its only handler checks admin rights twice, counts users
 * and roles, and loads the ten newest logins and sign-ups. It puts these into the model together
 * with a fixed breadcrumb map, then returns the admin view. Repositories are looked up through
 * getBean on each request instead of being held in fields, so the controller keeps no state
 * between calls.
 */
package systems.solririx.usb.auth.pages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.ISecurityUtils;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebConstants;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.forms.BreadCrumbs;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.usb.auth.SecurityBasedPage;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.client.entity.UserDataForm;
import systems.solririx.usb.auth.client.utils.SecurityUtils;
import systems.solririx.usb.auth.entity.LoginHistory;
import systems.solririx.usb.auth.repository.LoginHistoryRepository;
import systems.solririx.usb.auth.repository.UserDataRepository;
import systems.solririx.usb.auth.repository.UserRoleRepo;
import systems.solririx.usb.auth.service.ProfilePageService;

/**
 * Edit support is declared with ProfilePageService, but the handler below reads only repositories.
 */
@WebFormsSupport(value = ProfilePageService.class, enableEdit = true)
@Controller
@RequestMapping("/admin")
public class AdministrativePage extends SecurityBasedPage<UserData, UserDataForm> implements BreadCrumbs {

    /**
     * The context goes straight to the parent, and this page stores nothing of its own.
     */
    public AdministrativePage(WebContext context) {
        super(context);
    }

    @GetMapping("")
    @WithRole("ROLE_ADMIN")
    public String page(Model model) {
        // Breadcrumbs are added before the checks. The type and id arguments make no difference to
        // them.
        model.addAttribute("crumbs", createBreadCrumbs(CUSTOM, null));
        // Both checks must pass before any repository is read: first through the ISecurityUtils
        // bean, then through the SecurityUtils bean. Either one failing throws
        // AccessDeniedException, and the breadcrumbs already added are never rendered.
        if (!getBean(ISecurityUtils.class).isAdmin()) {
            throw new AccessDeniedException("Not and Admin");
        }
        // only for admin
        SecurityUtils utils = getContext().getBean(SecurityUtils.class);
        if (!utils.isAdmin()) {
            throw new AccessDeniedException("You need to be admin to see this page");
        }
        // Whole-table totals, which give 0 when a table is empty.
        long countUsers = getBean(UserDataRepository.class).count();
        long countRoles = getBean(UserRoleRepo.class).count();
        // The 10 latest logins, highest id first. An empty table gives an empty list, not null.
        List<LoginHistory> lastLogins = getBean(LoginHistoryRepository.class)
                .findAll(PageRequest.of(0, 10, Sort.by(Sort.Direction.DESC, "id")))
                .getContent();

        // Same paging for users: the 10 most recently registered by id.
        List<UserData> lastRegistered = getBean(UserDataRepository.class)
                .findAll(PageRequest.of(0, 10, Sort.by(Sort.Direction.DESC, "id")))
                .getContent();

        model.addAttribute("countUsers", countUsers);
        model.addAttribute("countRoles", countRoles);
        // The key is singular, "lastLogin", yet it holds the list of up to ten entries, so
        // templates must use this exact name.
        model.addAttribute("lastLogin", lastLogins);
        model.addAttribute("lastRegistered", lastRegistered);
        return WebConstants.asPage("/admin", "/admin");
    }

    /**
     * Returns the same four links for any type and id. HashMap keeps no fixed order for them.
     */
    public Map<String, String> createBreadCrumbs(int type, Long id) {
        // A fresh map on each call, so the caller may change it without affecting other requests.
        final Map<String, String> crumbs = new HashMap<>();
        crumbs.put("menu.pages.roles", "/admin/roles/list");
        crumbs.put("menu.pages.users", "/auth/users/list");
        crumbs.put("menu.pages.servers", "/admin/servers/list");
        crumbs.put("menu.pages.subscriptions", "/admin/subscriptions/list");
        return crumbs;
    }
}
