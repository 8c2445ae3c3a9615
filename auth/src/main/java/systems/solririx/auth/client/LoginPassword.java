/*
 * Persisted login credential with login, password, domain and two-factor fields. The from method
 * builds one out of a registration form, and asValue returns the login.
 */
package systems.solririx.auth.client;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import lombok.Data;
import systems.solririx.auth.form.RegistrationForm;
import systems.solririx.shared.postgres.model.BaseEntity;

@Data @Entity
public class LoginPassword extends BaseEntity {
    @Column(columnDefinition = "varchar(500)")
    private String login;
    @Column(columnDefinition = "varchar(2000)")
    private String password;
    private String domain;
    private Boolean twoFactor;
    private String twoFactorCode;

    /**
     * Marked Transient, so it is never stored and starts false on every new or loaded instance.
     */
    @Transient
    private boolean updatable;


    public static LoginPassword from(RegistrationForm form){
        LoginPassword loginPassword = new LoginPassword();
        // The form's email becomes the login, so asValue returns that email for registered users.
        loginPassword.setLogin(form.getEmail());
        loginPassword.setPassword(form.getPassword());
        // Two-factor starts off, while domain and twoFactorCode stay null.
        loginPassword.setTwoFactor(false);
        return loginPassword;
    }

    public String asValue(){
        return login;
    }
}
