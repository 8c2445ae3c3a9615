/*
 * Mixin for services whose entities record an owning user: new items are stamped with the current
 * user from the web context, and updated items keep the owner of the stored original. Implementers
 * supply getContext, which every default method here depends on.
 */
package systems.solririx.auth.service;

import systems.solririx.auth.client.utils.SecurityUtils;
import systems.solririx.shared.annotations.security.ISecurityUtils;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.model.UserAssignableEntity;
import systems.solririx.shared.service.AbstractService;

public interface UserAssignableService<POJO extends UserAssignableEntity> extends AbstractService<POJO> {
    @Override
    default void assignUser(POJO item) {
        item.setUserDataId(getContext().getCurrentUser());
    }

    @Override
    default void assignUser(POJO item, POJO original) {
        item.setUserDataId(original.getUserDataId());
    }

    default ISecurityUtils getUtils() {
        return getContext().getBean(SecurityUtils.class);
    }

    /**
     * Implementers must return a non-null context, since assignUser and getUtils call it directly.
     */
    WebContext.LocalWebContext getContext();
}
