/*
 * A Lombok data form with a login and password, an optional domain and a boxed two-factor flag.
 */
package systems.solririx.auth.form;

import lombok.Data;

import systems.solririx.shared.postgres.form.DefaultForm;

/**
 * A login and its password.
 */
@Data
public class LoginPasswordForm implements DefaultForm {
    private Long id;
    private String login;
    private String password;
    private String domain;
    private Boolean twoFactor;
}
