package systems.solririx.shared.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.shared.scopes.model.ScopeRuleModel;

/**
 * A scope: a named group of users with its own token keys and rules. The table belongs to the
 * entity systems.solririx.shared.scopes.model.ScopeModel, which extends this class.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@MappedSuperclass
public abstract class ScopeModel extends UserAssignableEntity {
    @Column(unique = true)
    private String name;
    private String url;
    private String verificationUrl;
    private Date date = new Date();
    /**
     * Keys that sign the scope's tokens; never sent out in JSON.
     */
    @JsonIgnore
    @Column(columnDefinition = "TEXT")
    private String secretKey;
    @JsonIgnore
    @Column(columnDefinition = "TEXT")
    private String refreshSecretKey;
    @Embedded
    private ScopeRuleModel scopeRule;

    public String asValue() {
        return name;
    }
}
