package systems.solririx.usb.auth.entity;

import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.usb.auth.role_validator.entity.UserAssignableEntity;

/**
 * A generated login of its owner (userDataId). password is stored hashed; plainPassword keeps the
 * generated one only until the owner has viewed it once.
 */
@Data
@Entity
@EqualsAndHashCode(callSuper = true)
public class VirtualLoginPassword extends UserAssignableEntity {
    private String login;

    private String password;

    private String plainPassword;

    private Boolean isActive;

    private Boolean viewed;
}
