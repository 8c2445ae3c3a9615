/*
 * Exposes REST endpoints for VirtualLoginPassword items under the virtual auth path. A create
 * endpoint is defined here, while delete and list-own behaviour comes from the two implemented
 * controller interfaces. Calls are routed through the service that getService returns.
 */
package systems.solririx.usb.auth.controller;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.Secured;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.items.DeleteItemController;
import systems.solririx.shared.controller.items.ListSelfItemsController;
import systems.solririx.shared.utils.ApplicationContext;
import systems.solririx.usb.auth.entity.VirtualLoginPassword;
import systems.solririx.usb.auth.entity.VirtualLoginPasswordForm;
import systems.solririx.usb.auth.service.VirtualLoginPasswordService;

@RestController
@RequestMapping("/api/v2/auth/virtual")
@WebFormsSupport(VirtualLoginPasswordService.class)
@Secured
public class VirtualLoginPasswordController extends ApplicationContext
        implements DeleteItemController, ListSelfItemsController<VirtualLoginPassword, VirtualLoginPasswordForm> {

    /**
     * The WebContext goes straight to ApplicationContext, and this class keeps no state of its
     * own.
     */
    public VirtualLoginPasswordController(WebContext wrapper) {
        super(wrapper);
    }

    /**
     * Takes no request body and returns whatever the service's create builds as the response.
     */
    @PostMapping("/create")
    @WithRole("ROLE_CREATE_VIRTUAL")
    public VirtualLoginPassword create(){
        return getService().create();
    }

    @Override
    public VirtualLoginPasswordService getService() {
        // Reuses DeleteItemController's default lookup and narrows it so that create can call the
        // typed service. If the lookup yields another type, the cast throws ClassCastException.
        return (VirtualLoginPasswordService) DeleteItemController.super.getService();
    }
}
