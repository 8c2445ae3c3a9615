package systems.solririx.auth.model;

import jakarta.persistence.Entity;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.shared.postgres.model.BaseEntity;

/**
 * A phone registration waiting for its SMS code, dropped after expiryDate.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity(name = "temp_account")
public class TempAccount extends BaseEntity {
    private String login;
    private String code;
    private Boolean enabled;
    private Date expiryDate;
}
