package systems.solririx.auth.responses;

import lombok.Data;

/**
 * Two-factor state of a login: the code (the otpauth URL, the secret or a TOTP code) and whether
 * two-factor is on.
 */
@Data
public class Auth2FactorEnabled {
    private String code;
    private Boolean enabled;
}
