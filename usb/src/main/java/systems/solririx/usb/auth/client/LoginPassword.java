package systems.solririx.usb.auth.client;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.usb.auth.pages.model.RegistrationForm;

/**
 * A login's credentials: the password is stored as PasswordService.toPassword of the plain one.
 * twoFactorCode holds the stored TOTP secret, and on a login request the one-time code typed in.
 * domain is only sent with LDAP logins.
 */
@Data
@Entity
@EqualsAndHashCode(callSuper = false)
public class LoginPassword extends BaseEntity {

    @Column(unique = true, nullable = false)
    private String login;

    private String password;

    private Boolean twoFactor;

    private String twoFactorCode;

    @Transient
    private String domain;

    /** A sign-up's credentials: the e-mail is the login. */
    public static LoginPassword from(RegistrationForm form) {
        LoginPassword res = new LoginPassword();
        res.setLogin(form.getEmail());
        res.setPassword(form.getPassword());
        return res;
    }
}
