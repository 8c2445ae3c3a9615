package systems.solririx.usb.auth.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.usb.auth.role_validator.entity.UserAssignableEntity;

/** One login: who, when, how (authorizationType) and the token it got. */
@Data
@Entity
@EqualsAndHashCode(callSuper = true)
public class LoginHistory extends UserAssignableEntity {
    private String login;

    @Column(length = 4096)
    private String token;

    private String authorizationType;

    private Date date = new Date();
}
