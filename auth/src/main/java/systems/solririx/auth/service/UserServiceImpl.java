/*
 * Logs users in and manages their authenticator-app secrets. authorize and authorizeVirtual follow
 * one path: they check the login and password through LoginPasswordService, find or create the
 * UserData of that login and copy it into a UserTokenDTO. They then issue an access and a refresh
 * token for the scope with the roles PasswordService grants, and record both tokens in a
 * LoginHistory row. The two-factor methods read or set the Base32 secret on the LoginPassword
 * record and turn it into an otpauth URI for enrolment or into the current TOTP code.
 */
package systems.solririx.auth.service;

import de.taimos.totp.TOTP;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.entity.ActiveToken;
import systems.solririx.auth.entity.LoginHistory;
import systems.solririx.auth.entity.RefreshToken;
import systems.solririx.auth.repository.LoginHistoryRepository;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.responses.Auth2FactorEnabled;
import systems.solririx.auth.role_validator.RefreshTokenProvider;
import systems.solririx.auth.role_validator.TokenProvider;
import systems.solririx.auth.role_validator.entity.UserRole;
import systems.solririx.auth.util.PasswordService;
import systems.solririx.shared.auth_client.form.UserTokenDTO;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.exceptions.AuthorizationNotFoundException;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

@Service
public class UserServiceImpl {
    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);
    private final UserDataRepository userRepository;
    private final TokenProvider tokenProvider;
    private final RefreshTokenProvider refreshTokenProvider;
    private final LoginHistoryRepository historyRepository;
    private final PasswordService passwordService;
    /**
     * Used both for the login lookup and as the source of the BeanCopier bean.
     */
    private final LoginPasswordService service;

    public UserServiceImpl(UserDataRepository userRepository, TokenProvider tokenProvider, RefreshTokenProvider refreshTokenProvider, LoginHistoryRepository historyRepository, PasswordService passwordService, LoginPasswordService service) {
        this.userRepository = userRepository;
        this.tokenProvider = tokenProvider;
        this.refreshTokenProvider = refreshTokenProvider;
        this.historyRepository = historyRepository;
        this.passwordService = passwordService;
        this.service = service;
    }

    public UserTokenDTO authorize(LoginPassword password, ScopeModel scope) {
        LoginPassword res = null;
        // The submitted password is overwritten in the caller's object by toPassword's result
        // before the lookup, so findOrThrow receives the converted value.
        password.setPassword(passwordService.toPassword(password.getPassword(), false));
        try {
            // A null result and an AccessDeniedException from the lookup both end as one
            // AuthorizationFailedException whose message is the login.
            res = service.findOrThrow(password, true);
            if (res == null) {
                throw new AccessDeniedException(password.getLogin());
            }
        } catch (AccessDeniedException e) {
            throw new AuthorizationFailedException(password.getLogin());
        }
        // A first successful login of an account with no UserData row creates that row here.
        UserData userData = findOrCreateUserData(res);
        UserTokenDTO dto = new UserTokenDTO();
        // The user data must be set before createToken, which receives the whole dto, and before
        // the refresh token, which is built from this copy rather than from the entity.
        dto.setUserData(service.getBean(BeanCopier.class).copy(userData, systems.solririx.shared.auth_client.form.UserData.class));
        log.debug("Start authorizing , creating token: {}", password.getLogin());
        List<UserRole> roles = passwordService.getRoles(res, scope);
        // The "DEFAULT" type separates these tokens from those of authorizeVirtual, which passes
        // "VIRTUAL".
        ActiveToken token = tokenProvider.createToken(dto, "DEFAULT", roles, scope);
        RefreshToken refreshToken = refreshTokenProvider.createRefreshToken(dto.getUserData(), "DEFAULT", scope);
        dto.setToken(token.getToken());
        dto.setRefreshToken(refreshToken.getRefreshToken());
        dto.setRoles(roles.stream().map(UserRole::getRole).collect(Collectors.toList()));
        dto.setDue(token.getDue());
        LoginHistory history = new LoginHistory();
        log.debug("TRacing Login history started");
        history.setUserDataId(userData.getId());
        history.setToken(token.getToken());
        history.setRefreshToken(refreshToken.getRefreshToken());
        history.setLogin(userData.getLogin());
        // The history row links the user id to both issued tokens; no authorization type is set on
        // this path.
        historyRepository.save(history);
        log.debug("TRacing Login history finished");
        return dto;
    }

    public UserTokenDTO authorizeVirtual(LoginPassword password, ScopeModel scope) {
        LoginPassword res = null;
        // findOrThrow(.., false) hashes the virtual password itself
        try {
            // Unlike authorize, this method passes the password to the lookup unchanged.
            res = service.findOrThrow(password, false);
            if (res == null) {
                throw new AccessDeniedException(password.getLogin());
            }
        } catch (AccessDeniedException e) {
            throw new AuthorizationFailedException(password.getLogin());
        }
        UserData userData = findOrCreateUserData(res);
        UserTokenDTO dto = new UserTokenDTO();
        dto.setUserData(service.getBean(BeanCopier.class).copy(userData, systems.solririx.shared.auth_client.form.UserData.class));
        log.debug("Start authorizing , creating token: {}", password.getLogin());
        List<UserRole> roles = passwordService.getRoles(res, scope);
        ActiveToken token = tokenProvider.createToken(dto, "VIRTUAL", roles, scope);
        RefreshToken refreshToken = refreshTokenProvider.createRefreshToken(dto.getUserData(), "VIRTUAL", scope);
        dto.setToken(token.getToken());
        dto.setRefreshToken(refreshToken.getRefreshToken());
        dto.setRoles(roles.stream().map(UserRole::getRole).collect(Collectors.toList()));
        dto.setDue(token.getDue());
        LoginHistory history = new LoginHistory();
        log.debug("TRacing Login history started");
        history.setUserDataId(userData.getId());
        history.setToken(token.getToken());
        history.setRefreshToken(refreshToken.getRefreshToken());
        history.setLogin(userData.getLogin());
        // Marks the row as a virtual login, the one field that differs from the history that
        // authorize writes.
        history.setAuthorizationType("VIRTUAL");
        historyRepository.save(history);
        log.debug("Tracing Login history finished");
        return dto;
    }

    private UserData findOrCreateUserData(LoginPassword principal) {
        UserData temp = new UserData();
        temp.setLogin(principal.getLogin());
        // Looks up by login only; the temporary object just carries the login into createUser when
        // nothing is found.
        return userRepository.findByLogin(temp.getLogin()).orElseGet(() -> createUser(temp));
    }

    private UserData createUser(UserData temp) {
        UserData newUserData = new UserData();
        newUserData.setLogin(temp.getLogin());
        // The login doubles as the e-mail address of a new user; no other field is filled.
        newUserData.setEmail(temp.getLogin());
        userRepository.save(newUserData);
        return newUserData;
    }

    public Auth2FactorEnabled get2factorBarCodeForUser(LoginPasswordService loginPasswordService) {
        LoginPassword login = getLoginData(loginPasswordService);
        // The first call generates a secret and saves it; later calls reuse the stored one, so the
        // URI stays the same while that secret is kept. The login is the current request's user,
        // taken through getLoginData.
        String secretKey = Optional.ofNullable(login.getTwoFactorCode()).orElseGet(this::generateSecretKey);
        if (login.getTwoFactorCode() == null) {
            login.setTwoFactorCode(secretKey);
            loginPasswordService.save(login);
        }
        String email = login.getLogin();
        String companyName = "company.example";
        String code = getGoogleAuthenticatorBarCode(secretKey, email, companyName);
        Auth2FactorEnabled res =  new Auth2FactorEnabled();
        res.setCode(code);
        // A null twoFactor flag is reported as disabled.
        res.setEnabled(login.getTwoFactor()== null?false:login.getTwoFactor());
        return  res;
    }
    public String getTOTPCode(LoginPasswordService service, String login) {
        // An unknown login throws; a known user without two-factor enabled gets null, not a code.
        LoginPassword user = service.findUserByLogin(login).orElseThrow(() -> new AuthorizationNotFoundException(" No such user: "+login));

        if (user.getTwoFactor() ==null || !user.getTwoFactor()){
            return null;
        }

        Base32 base32 = new Base32();
        // The stored secret is Base32, while TOTP.getOTP takes the key as a hex string, so the
        // bytes are re-encoded.
        byte[] bytes = base32.decode(user.getTwoFactorCode());
        String hexKey = Hex.encodeHexString(bytes);
        return TOTP.getOTP(hexKey);
    }
    /** The current code of the login's secret; null when no secret is stored yet. */
    public String getTOTPCode(LoginPassword lp) {
        // Unlike the other overload, this one ignores the twoFactor flag and produces a code
        // whenever a secret exists.
        if (lp.getTwoFactorCode() == null) {
            return null;
        }
        Base32 base32 = new Base32();
        byte[] bytes = base32.decode(lp.getTwoFactorCode());
        String hexKey = Hex.encodeHexString(bytes);
        return TOTP.getOTP(hexKey);
    }

    public LoginPassword getLoginData(LoginPasswordService service) {
        // Throws AuthorizationNotFoundException with an empty message when the caller's login has
        // no record.
        return service.findUserByLogin(
                service.getUtils().getLogin()).orElseThrow(() ->
                new AuthorizationNotFoundException(""));
    }

    public String generateSecretKey() {
        SecureRandom random = new SecureRandom();
        // 20 random bytes give 160 bits, which Base32 writes as exactly 32 characters with no
        // padding.
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        Base32 base32 = new Base32();
        return base32.encodeToString(bytes);
    }

    public String getGoogleAuthenticatorBarCode(String secretKey, String account, String issuer) {
        return "otpauth://totp/"
                + URLEncoder.encode(issuer + ":" + account, StandardCharsets.UTF_8).replace("+", "%20")
                + "?secret=" + URLEncoder.encode(secretKey, StandardCharsets.UTF_8).replace("+", "%20")
                + "&issuer=" + URLEncoder.encode(issuer, StandardCharsets.UTF_8).replace("+", "%20")
                ;

    }

}
