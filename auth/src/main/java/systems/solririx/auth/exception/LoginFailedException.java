/*
 * Unchecked exception with no message and no fields.
 */
package systems.solririx.auth.exception;

public class LoginFailedException extends RuntimeException{}
