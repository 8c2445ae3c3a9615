/*
 * Checked exception whose message names both the role id and the user id.
 */
package systems.solririx.auth.exception;

public class RoleIsAlreadyAssignedToUser extends Exception {
    public RoleIsAlreadyAssignedToUser(Long userId, Long role) {
        super("Role "+role+" is already assigned to user "+userId);
    }
}
