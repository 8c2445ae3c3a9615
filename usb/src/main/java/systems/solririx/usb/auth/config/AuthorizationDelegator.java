/*
 * Declares the operations an authorization backend offers: authorizing a request with credentials,
 * deciding whether a request needs authorizing, blocking a user, logging out a token and
 * validating a token DTO.
 */
package systems.solririx.usb.auth.config;

import javax.servlet.http.HttpServletRequest;

import systems.solririx.shared.config.WebContext;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;

public interface AuthorizationDelegator {
    /**
     * Every operation also receives the caller's LocalWebContext alongside its own arguments.
     */
    AuthorizeResponse authorize(HttpServletRequest req, LoginPassword loginPassword, WebContext.LocalWebContext context);
    boolean shouldAuthorize(HttpServletRequest req, WebContext.LocalWebContext context);
    boolean blockUser(boolean block, Long user, WebContext.LocalWebContext context);
    boolean logout(String token, WebContext.LocalWebContext context);
    void validate(UserTokenDTO tokenDto, WebContext.LocalWebContext context);

}
