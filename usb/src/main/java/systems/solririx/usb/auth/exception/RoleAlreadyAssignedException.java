/*
 * Checked exception whose message names role.getRole(), so a null role throws NullPointerException
 * during construction.
 */
package systems.solririx.usb.auth.exception;

import systems.solririx.usb.auth.role_validator.entity.UserRole;

public class RoleAlreadyAssignedException extends Exception {
    public RoleAlreadyAssignedException(UserRole role) {
        super("Role " + role.getRole() + " Does already exist for user ");
    }
}
