package systems.solririx.shared.scopes.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * A scope's rule forbids what was asked, e.g. registration (403).
 */
@ResponseStatus(HttpStatus.FORBIDDEN)
public class ScopeRuleException extends RuntimeException {
    public ScopeRuleException(String message) {
        super(message);
    }
}
