/*
 * Mixin that sets the logged-in user's data on entities by looking up SecurityUtils from the
 * implementer's context.
 */
package systems.solririx.usb.auth.service;

import systems.solririx.shared.annotations.security.ISecurityUtils;
import systems.solririx.shared.config.WebContext;
import systems.solririx.usb.auth.client.utils.SecurityUtils;
import systems.solririx.usb.auth.role_validator.entity.UserAssignableEntity;

public interface UserAssignableService<POJO> {
    default void assignUser(POJO item){
        // An item that is not a UserAssignableEntity is left untouched, so the type parameter can
        // be any type.
        if(item instanceof UserAssignableEntity) {
            ((UserAssignableEntity)item).setUserData((((SecurityUtils) getUtils()).get().getUserData()));
        }
    }

    default ISecurityUtils getUtils(){
        return getContext().getBean(SecurityUtils.class);
    }

    WebContext.LocalWebContext getContext();
}
