/*
 * Unchecked exception carrying no message.
 */
package systems.solririx.auth.exception;

public class SubscriptionNotExistsException extends RuntimeException{}
