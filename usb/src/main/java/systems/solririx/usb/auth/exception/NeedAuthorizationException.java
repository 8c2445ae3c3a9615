/*
 * Adds nothing to AuthorizationNotFoundException; only its type differs.
 */
package systems.solririx.usb.auth.exception;

import systems.solririx.shared.exceptions.AuthorizationNotFoundException;

public class NeedAuthorizationException extends AuthorizationNotFoundException {
}
