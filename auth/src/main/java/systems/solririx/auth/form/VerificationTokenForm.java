package systems.solririx.auth.form;

import java.util.Date;

import lombok.Data;

import systems.solririx.shared.postgres.form.DefaultForm;

/**
 * A token mailed to a user to verify the address.
 */
@Data
public class VerificationTokenForm implements DefaultForm {
    private Long id;
    private String token;
    private Date expirationDate;
    private Long userData;
}
