/*
 * Admin pages for roles: list, add and edit come from SecurityBasedPage through @WebFormsSupport
 * with RoleServiceImpl, and assignUser shows the page for assigning one role to users. getData is
 * overridden only to attach @WithRole("ROLE_ADMIN"), which assignUser carries too. The breadcrumbs
 * depend on the page type passed to createBreadCrumbs.
 */
package systems.solririx.usb.auth.pages;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.Secured;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebConstants;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.usb.auth.SecurityBasedPage;
import systems.solririx.usb.auth.pages.model.RoleForm;
import systems.solririx.usb.auth.role_validator.entity.UserRole;
import systems.solririx.usb.auth.service.RoleServiceImpl;

@Controller
@RequestMapping("/admin/roles")
@Secured()
@WebFormsSupport(value = RoleServiceImpl.class, enableAdd = true, enableList = true, enableEdit = true)
public class RolePage extends SecurityBasedPage<UserRole, RoleForm> {
    public RolePage(WebContext context) {
        super(context);
    }

    @GetMapping("/assign/{roleId}")
    @WithRole("ROLE_ADMIN")
    public String assignUser(@PathVariable("roleId") Long role, Model model) throws ItemNotFoundException {
        // Type CUSTOM yields only the roles-list crumb, whatever the id.
        model.addAttribute("crumbs", createBreadCrumbs(CUSTOM, role));
        model.addAttribute("roleId", role);
        // The role is looked up only for its name; an unknown id throws ItemNotFoundException
        // before the page renders.
        model.addAttribute("roleName", getContext().getBean(RoleServiceImpl.class)
                .findById(role).orElseThrow(() -> new ItemNotFoundException(role)).getRole());
        return WebConstants.asPage("/admin", "/roles/assign");
    }

    /**
     * Behaviour is the base list; this override only adds the role annotation.
     */
    @Override
    @WithRole("ROLE_ADMIN")
    public String getData(Model model, Optional<Integer> page, Optional<Integer> size, String message,
                          Optional<String> orderBy, Optional<Boolean> asc) {
        return super.getData(model, page, size, message, orderBy, asc);
    }

    /**
     * Type ADD gets only the add link. Every other type gets the roles list, and type EDIT also
     * gets the assign link. For example, type EDIT with id 7 gives the list plus
     * /admin/roles/assign/7.
     */
    public Map<String, String> createBreadCrumbs(int type, Long id) {
        final Map<String, String> crumbs = new HashMap<>();
        if (type != ADD) {
            crumbs.put("menu.pages.roles", "/admin/roles/list");
        }
        if (type == ADD) {
            crumbs.put("pages.auth.roles.add", "/admin/roles/add");
        }
        if (type == EDIT) {
            crumbs.put("pages.auth.roles.assign", "/admin/roles/assign/" + id);
        }
        // HashMap gives the crumbs no fixed order.
        return crumbs;
    }
}
