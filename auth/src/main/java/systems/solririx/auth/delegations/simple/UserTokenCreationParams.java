/*
 * Groups the four inputs of createUserTokenDTO: the user to issue tokens for, the credentials used
 * for role lookup, the context that supplies every service, and the token type. Lombok @Data adds
 * the accessors.
 */
package systems.solririx.auth.delegations.simple;

import lombok.Data;
import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.shared.config.WebContext.LocalWebContext;

@Data
public class UserTokenCreationParams {
    private UserData userData;
    private LoginPassword loginPassword;
    private LocalWebContext context;
    /**
     * Passed unchanged to both the access token and refresh token providers.
     */
    private String tokenType;

    public UserTokenCreationParams(UserData userData, LoginPassword loginPassword, final LocalWebContext context, final String tokenType) {
        this.userData = userData;
        this.loginPassword = loginPassword;
        this.context = context;
        this.tokenType = tokenType;
    }
}
