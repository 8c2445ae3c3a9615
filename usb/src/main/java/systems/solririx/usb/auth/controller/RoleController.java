/*
 * Serves role management under api/v2/auth/roles by combining the list, add, edit and delete item
 * controller interfaces for UserRole entities exchanged as RoleForm objects, with RoleServiceImpl
 * named in WebFormsSupport. The WebContext goes to the UserTokenErrorHandlerService superclass.
 * Only listing is overridden, to restrict it to ROLE_ADMIN.
 */
package systems.solririx.usb.auth.controller;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.Secured;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.forms.Serviceable;
import systems.solririx.shared.controller.items.AddItemController;
import systems.solririx.shared.controller.items.DeleteItemController;
import systems.solririx.shared.controller.items.EditItemController;
import systems.solririx.shared.controller.items.ListItemController;
import systems.solririx.usb.auth.pages.model.RoleForm;
import systems.solririx.usb.auth.role_validator.entity.UserRole;
import systems.solririx.usb.auth.service.RoleServiceImpl;
import systems.solririx.usb.auth.service.UserTokenErrorHandlerService;

@RestController
@RequestMapping("api/v2/auth/roles")
@Secured
@WebFormsSupport(RoleServiceImpl.class)
public class RoleController extends UserTokenErrorHandlerService
        implements Serviceable, DeleteItemController, AddItemController<UserRole, RoleForm>, EditItemController<UserRole, RoleForm>, ListItemController<UserRole, RoleForm> {


    /**
     * The context is handed only to the superclass; this class declares no fields of its own.
     */
    public RoleController(WebContext context) {
        super(context);
    }

    /**
     * Overriding solely to attach WithRole; the body calls the ListItemController default, passing
     * from, limit and page through unchanged.
     */
    @WithRole("ROLE_ADMIN")
    @Override
    public ResponseEntity<List<RoleForm>> get(Long from, Integer limit, Integer page) {
        return ListItemController.super.get(from, limit, page);
    }
}
