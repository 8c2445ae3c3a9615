package systems.solririx.auth.model;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.auth.client.entity.UserData;
import systems.solririx.shared.postgres.model.BaseEntity;

/**
 * A token mailed to a user to verify the address, valid until expirationDate.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity(name = "verification_token")
public class VerificationTokenModel extends BaseEntity {
    private String token;
    private Date expirationDate;
    @ManyToOne
    private UserData userData;
}
