package systems.solririx.shared.auth_client.form;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.utils.security.AbstractAuthorizationProvider;

/**
 * A token handed out for a user of a scope, with its refresh token, due time and role names.
 */
@Data
public class UserTokenDTO implements AbstractAuthorizationProvider, Serializable {
    private UserData userData;
    private String token;
    private String refreshToken;
    /** Epoch milliseconds after which the token is no longer valid. */
    private Long due;
    private String scope;
    private List<String> roleList;

    public void setDue(Date due) {
        this.due = due == null ? null : due.getTime();
    }

    public void setRoles(List<String> roles) {
        this.roleList = roles;
    }

    /**
     * Valid up to and including its due instant; a missing due counts as expired.
     */
    @Override
    public boolean validate(WebContext.LocalWebContext context) {
        if (due != null && due >= new Date().getTime()) return true;
        throw new AuthorizationFailedException("Token expired");
    }

    @Override
    public String getLogin() {
        return userData == null ? null : userData.getLogin();
    }

    @Override
    public String getPassword() {
        return "HIDDEN";
    }

    @Override
    public Long getUserId() {
        return userData == null ? null : userData.getId();
    }
}
