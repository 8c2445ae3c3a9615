/*
 * Adds user assignment to the shared add/edit save: a new entity gets the current user's data set
 * on it, then the shared save runs.
 */
package systems.solririx.usb.auth.service;

import systems.solririx.shared.service.AbstractService;
import systems.solririx.shared.service.AddEditFormService;
import systems.solririx.usb.auth.role_validator.entity.UserAssignableEntity;

public interface AddEditAssignableFormService<DB_TYPE extends UserAssignableEntity> extends AbstractService<DB_TYPE>, AddEditFormService<DB_TYPE>, UserAssignableService<DB_TYPE> {

    @Override
    default DB_TYPE save(DB_TYPE object, boolean edit) {
        // Only creation assigns a user, so an edit keeps whatever user the object already holds;
        // assignment comes first so the value is set before the shared save sees it.
        if(!edit)
            assignUser(object);
        return AddEditFormService.super.save(object,  edit);
    }
}
