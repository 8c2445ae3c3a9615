package systems.solririx.shared.scopes.exception;

/**
 * A scope's rule forbids what was asked, e.g. registration.
 */
public class ScopeRuleException extends RuntimeException {
    public ScopeRuleException(String message) {
        super(message);
    }
}
