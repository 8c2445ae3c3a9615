package systems.solririx.auth.model;

import jakarta.persistence.Entity;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.shared.postgres.model.BaseEntity;

/**
 * The last code sent by SMS to a phone (login) for one type of request.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity(name = "phone_authorization_codes")
public class PhoneAuthorizationCodes extends BaseEntity {
    private String login;
    private String code;
    /** request_authorization or request_registration */
    private String type;
    private Date expiryDate;
    private Date updated;
}
