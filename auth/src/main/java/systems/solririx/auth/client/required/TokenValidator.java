/*
 * Checks that the current request carries a valid token and that the token's roles satisfy a
 * requested role list, either all of them or at least one. Both methods take the token from
 * SecurityUtils.get() and parse it with the shared TokenProviderClient, where a null result means
 * an invalid token. validate is the hard check called by the role aspect and throws on failure,
 * while getValidGroups only reports which requested roles the user holds.
 */
package systems.solririx.auth.client.required;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import systems.solririx.auth.client.utils.RoleValidationType;
import systems.solririx.auth.role_validator.exception.RolesNotFoundForTokenException;
import systems.solririx.shared.auth_client.SecurityUtils;
import systems.solririx.shared.auth_client.client.TokenProviderClient;
import systems.solririx.shared.auth_client.form.UserTokenDTO;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.exceptions.AuthorizationNotFoundException;

@Service
public class TokenValidator {
    private final static Logger log = LoggerFactory.getLogger(TokenValidator.class);
    private final TokenProviderClient tokenProvider;
    private final SecurityUtils utils;

    public TokenValidator(TokenProviderClient tokenProvider, SecurityUtils utils) {
        this.tokenProvider = tokenProvider;
        this.utils = utils;
    }

    /**
     * method to validate request with token. if somewhat wrong then exception will be thrown.
     */
    public void validate(HttpServletRequest request, List<String> roles, RoleValidationType validationType) throws AuthorizationNotFoundException, RolesNotFoundForTokenException {
        log.info("----- auth client started ------");
        // Fails only when both the Authorization header and the SecurityUtils token are missing.
        // The token checked below always comes from SecurityUtils, not from the header.
        if (request.getHeader("Authorization") == null && utils.get() == null) {
            throw new AuthorizationNotFoundException("No token, expected to have token");
        }
        UserTokenDTO token = utils.get();

        UserTokenDTO dto = tokenProvider.validateToken(token);
        if (dto == null) {
            throw new AuthorizationFailedException("Invalid token");
        } else {
            StringBuilder buffer = new StringBuilder();
            boolean foundOne = false;
            // A null or empty role list still needs a valid token, since this return comes after
            // the token check.
            if(roles == null || roles.isEmpty()) return;
            // ROLE_ANY counts as a match for ONE and is never reported missing. Example: roles
            // [ADMIN, USER] against user roles [user]: ALL throws with "Role ADMIN not assigned to
            // user", while ONE passes because USER matched ignoring case.
            for (String role : roles) {
                if (role.equalsIgnoreCase("ROLE_ANY")) {
                    foundOne = true;
                    continue;
                }
                boolean roleFound = false;
                for (String userRole : dto.getRoleList()) {
                    if (role.equalsIgnoreCase(userRole)) {
                        if (validationType == RoleValidationType.ONE) {
                            foundOne = true;
                        }
                        roleFound = true;
                        break;
                    }
                }
                if (!roleFound) {
                    buffer.append("Role ").append(role).append(" not assigned to user");
                }
            }
            if ((buffer.length() > 0 && validationType == RoleValidationType.ALL) ||
                    (!foundOne && validationType == RoleValidationType.ONE)) {
                throw new RolesNotFoundForTokenException(buffer.toString());
            }
        }
    }

    /**
     * method to find list of valid roles on user. if user has all roles return all roles.
     * @return list of user's valid roles.
     */
    @SneakyThrows
    public List<String> getValidGroups(List<String> roles) {
        UserTokenDTO token = utils.get();
        UserTokenDTO dto = tokenProvider.validateToken(token);
        List<String> validGroups = new ArrayList<>();
        // Keeps the requested roles the user holds, compared with equals and so case-sensitive,
        // unlike validate. User [A, B, C] with roles [B, D] gives [B]; null roles or an invalid
        // token give an empty list.
        if (dto != null && dto.getRoleList() != null) {
            validGroups = dto.getRoleList();
            if (roles != null) {
                validGroups.retainAll(roles);
            } else {
                validGroups.clear();
            }
        }
        // An empty result for a non-null request is only logged as a warning, never thrown.
        if (roles != null && validGroups.size() == 0) {
            StringBuffer buffer = new StringBuffer();
            roles.forEach(role -> buffer.append("Role ").append(role).append(" not found "));
            log.warn(buffer.toString());
        }
        return validGroups;
    }

}
