/*
 * Exposes role-to-user links under /api/v2/auth/r2u, with every handler carrying the ROLE_ADMIN
 * requirement set at class level. The class declares no endpoints of its own. Its delete, add,
 * edit and list operations come from the four item-controller interfaces it implements. Each is
 * typed with RolesToUser as the stored entity, and add, edit and list also use RoleToUserForm as
 * the request and response form.
 */
package systems.solririx.auth.controller;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import systems.solririx.auth.form.RoleToUserForm;
import systems.solririx.auth.role_validator.entity.RolesToUser;
import systems.solririx.auth.service.RoleToUserService;
import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.Secured;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.postgres.controller.AddItemController;
import systems.solririx.shared.postgres.controller.DeleteItemController;
import systems.solririx.shared.postgres.controller.EditItemController;
import systems.solririx.shared.postgres.controller.ListItemController;
import systems.solririx.shared.utils.ApplicationContext;

@Secured(roles = "ROLE_ADMIN")
@RestController
@RequestMapping("/api/v2/auth/r2u")
@CrossOrigin
@WebFormsSupport(RoleToUserService.class)
public class RoleToUserController extends ApplicationContext implements
        DeleteItemController<RolesToUser>,
        AddItemController<RolesToUser, RoleToUserForm>,
        EditItemController<RolesToUser, RoleToUserForm>,
        ListItemController<RolesToUser, RoleToUserForm> {

    /**
     * The WebContext only goes to the inherited base. This controller keeps no state of its own
     * for the interface operations to share.
     */
    public RoleToUserController(WebContext context) {
        super(context);
    }

}
