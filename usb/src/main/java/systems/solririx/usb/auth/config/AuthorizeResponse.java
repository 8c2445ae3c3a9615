package systems.solririx.usb.auth.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;

/**
 * Answer of POST /api/v3/auth/login: the token, and whether it was a token already in the
 * security context that was validated again (true) rather than a new login (false).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthorizeResponse {
    private UserTokenDTO dto;
    private boolean revalidated;

    public static AuthorizeResponse of(UserTokenDTO token, boolean revalidated) {
        return new AuthorizeResponse(token, revalidated);
    }
}
