/*
 * Being a UserIsBlockedException, it is caught by blocked-user handlers too.
 */
package systems.solririx.auth.exception;

public class VirtualUserAuthorizationException extends UserIsBlockedException {
    public VirtualUserAuthorizationException(String message) {
        super(message);
    }
}
