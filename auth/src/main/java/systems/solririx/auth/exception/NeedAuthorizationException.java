package systems.solririx.auth.exception;

/**
 * Checked and carries no message; callers must declare or catch it.
 */
public class NeedAuthorizationException extends Exception{
}
