/*
 * Declares the three steps of a login: checking credentials and returning a token holder,
 * resolving the user entity for a login, and recording a login attempt.
 */
package systems.solririx.usb.auth.delegations.simple;

import systems.solririx.shared.config.WebContext;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;

public interface AuthorizationAttemptProcessor {
    <T extends UserTokenDTO> T authorize(LoginPassword loginPassword, WebContext.LocalWebContext context);
    <T extends UserData> T createUser(LoginPassword loginPassword, WebContext.LocalWebContext context);
    void saveLoginAttempt(UserTokenDTO user, WebContext.LocalWebContext context);
}
