/*
 * Persistent role entity that pairs a role name with an optional scope; asValue renders the pair
 * as one space-separated string.
 */
package systems.solririx.auth.role_validator.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.shared.postgres.model.LongAssignableEntity;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.utils.bean_copier.DataTransformer;
import systems.solririx.shared.utils.bean_copier.IdToObjectTransformer;

@Entity(name = "user_role")
@Data
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class UserRole extends LongAssignableEntity {
    /**
     * ROLE_USER and ROLE_ADMIN keep their own names as values, while ROLE_SIGNED holds the string
     * ROLE_ANY.
     */
    public static final String ROLE_USER = "ROLE_USER";
    public static final String ROLE_ADMIN = "ROLE_ADMIN";
    public static final String ROLE_SIGNED = "ROLE_ANY";

    private String role;

    /**
     * Stored in the autoApply column rather than a column named after the field.
     */
    @Column(name = "autoApply")
    private Boolean addToEveryUser;

    public Boolean autoApplyOnVirtualUser;

    /**
     * Many roles may share one scope; the bean copier converts this field with
     * IdToObjectTransformer, given AuthScopeService.
     */
    @ManyToOne
    @DataTransformer(additionalClass = AuthScopeService.class, transFormWith = IdToObjectTransformer.class)
    private ScopeModel scope;

    /**
     * Example: role ROLE_USER with no scope gives "ROLE_USER undefined_scope"; with a scope, the
     * scope's own asValue follows the space instead.
     */
    public String asValue() {
        String res;
        if (scope == null) {
            res = this.role + " " + "undefined_scope";
        } else {
            res = this.role + " " + scope.asValue();
        }
        return res;
    }
}
