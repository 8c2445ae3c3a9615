/*
 * Uses the role's getRole() value as the target, with a fixed message key for a role already
 * assigned.
 */
package systems.solririx.auth.exception;

import systems.solririx.auth.role_validator.entity.UserRole;
import systems.solririx.shared.exceptions.StandardException;

public class RoleAlreadyAssignedException extends StandardException {
    public RoleAlreadyAssignedException(UserRole role) {
        super(role.getRole(), "global.exceptions.auth.role_already_assigned");
    }
}
