/*
 * Checked exception whose message names both ids, printing a null id as "null".
 */
package systems.solririx.usb.auth.exception;

public class RoleIsAlreadyAssignedToUser extends Exception {
    public RoleIsAlreadyAssignedToUser(Long userId, Long role) {
        super("Role " + role + " is already assigned to user " + userId);
    }
}
