/*
 * A JPA entity, stored under the entity name user_in_scope, that links one UserData to one scope
 * through two many-to-one references.
 */
package systems.solririx.auth.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.auth.client.entity.UserData;
import systems.solririx.shared.model.ScopeModel;
import systems.solririx.shared.postgres.model.BaseEntity;

/**
 * Membership of a user in a scope.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity(name = "user_in_scope")
public class UserInScopeModel extends BaseEntity {
    @ManyToOne
    private UserData user;
    /**
     * The field is declared with the shared model ScopeModel, while the mapping's target entity is
     * the ScopeModel of the scopes package.
     */
    @ManyToOne(targetEntity = systems.solririx.shared.scopes.model.ScopeModel.class)
    private ScopeModel scope;
}
