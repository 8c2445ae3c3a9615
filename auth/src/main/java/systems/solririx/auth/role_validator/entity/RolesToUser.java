/*
 * JPA entity named roles_to_user that joins one UserRole to one LoginPassword, so a login can hold
 * many roles and a role can go to many logins.
 */
package systems.solririx.auth.role_validator.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.shared.model.UserAssignableEntity;

/**
 * A role given to a login.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity(name = "roles_to_user")
public class RolesToUser extends UserAssignableEntity {
    @ManyToOne
    private UserRole role;
    @ManyToOne
    private LoginPassword password;
}
