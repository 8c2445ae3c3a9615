package systems.solririx.shared.scopes.model;

import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

/**
 * The rules of a scope, stored in the scope's own row.
 */
@Data
@Embeddable
public class ScopeRuleModel implements Serializable {
    /** Characters the scope's secret keys are generated from. */
    private String scopeTokenSymbols;
    private Boolean registrationAllowed;
    private Boolean verificationRequired;
    /** Minutes a verification token stays valid. */
    private Integer verificationTokenDuration;
    /** Minutes a token of the scope stays valid. */
    private Integer tokenDuration;
    private String passwordRules;
    private Boolean allowPhoneOperations;
}
