package systems.solririx.usb.auth.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.usb.auth.role_validator.entity.UserAssignableEntity;

/** An issued JWT of a type (DEFAULT, VIRTUAL, LDAP), valid until due; closed when logged out. */
@Data
@Entity
@EqualsAndHashCode(callSuper = true)
public class ActiveToken extends UserAssignableEntity {
    @Column(length = 4096)
    private String token;

    private Boolean active;

    private Date due;

    private String type;

    private Date closed;
}
