package systems.solririx.auth.form;

import lombok.Data;

import systems.solririx.shared.postgres.form.DefaultForm;

/**
 * A new password for the current user, checked against the current one.
 */
@Data
public class ChangePasswordForm implements DefaultForm {
    private Long id;
    private String currentPassword;
    private String password;
    private String repeatPassword;
    private String twoFactorCode;
}
