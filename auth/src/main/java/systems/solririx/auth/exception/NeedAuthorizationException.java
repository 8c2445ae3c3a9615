package systems.solririx.auth.exception;

import systems.solririx.shared.exceptions.AuthorizationNotFoundException;

/**
 * Unchecked (an AuthorizationNotFoundException, HTTP 401) and carries no message.
 */
public class NeedAuthorizationException extends AuthorizationNotFoundException {
}
