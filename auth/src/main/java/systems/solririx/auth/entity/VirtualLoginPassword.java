package systems.solririx.auth.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.shared.model.UserAssignableEntity;

/**
 * A generated login and password that logs in as its owner (userDataId); the password is stored
 * as PasswordService.toPassword gives it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
public class VirtualLoginPassword extends UserAssignableEntity {
    @Column(unique = true)
    private String login;
    private String password;
    private Boolean isActive = Boolean.TRUE;
}
