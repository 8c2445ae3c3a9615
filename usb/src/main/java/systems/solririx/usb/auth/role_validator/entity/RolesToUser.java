/*
 * JPA link entity that joins one UserRole to one LoginPassword; RoleServiceImpl.getMyRoles reads
 * these links for a login to list that user's roles.
 */
package systems.solririx.usb.auth.role_validator.entity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import systems.solririx.usb.auth.client.LoginPassword;

/** A role given to a login. */
@Data
@Entity
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class RolesToUser extends UserAssignableEntity {
    @ManyToOne
    private UserRole role;

    @ManyToOne
    private LoginPassword password;
}
