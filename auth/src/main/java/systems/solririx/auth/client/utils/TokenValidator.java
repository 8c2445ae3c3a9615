/*
 * Enforces role requirements on the current request, using the token obtained from SecurityUtils
 * and verified by TokenProviderClient. validate first checks that a token is present. It then
 * compares the required groups with the token's roles, ignoring case, and requires all of them or
 * at least one, depending on RoleValidationType. getValidGroups instead returns the overlap
 * between the token's roles and the requested groups, and logs a warning when that overlap is
 * empty.
 */
package systems.solririx.auth.client.utils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import systems.solririx.auth.role_validator.entity.UserRole;
import systems.solririx.auth.role_validator.entity.UserTokenDTO;
import systems.solririx.auth.role_validator.exception.RolesNotFoundForTokenException;
import systems.solririx.shared.entity.TokenData;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.exceptions.AuthorizationNotFoundException;

@Service("utilsTokenValidator")
public class TokenValidator {
    private final static Logger log = LoggerFactory.getLogger(TokenValidator.class);
    private final TokenProviderClient tokenProvider;
    private final SecurityUtils utils;


    public TokenValidator(TokenProviderClient tokenProvider, SecurityUtils utils) {
        this.tokenProvider = tokenProvider;
        this.utils = utils;
    }

    public void validate(HttpServletRequest request, List<String> groups, RoleValidationType validationType) throws AuthorizationNotFoundException, RolesNotFoundForTokenException {
        log.info("----- auth client started ------");
        // Either the Authorization header or utils.get() can supply the token, and this throws
        // only when both are null.
        if (request.getHeader("Authorization") == null && utils.get() == null) {
            throw new AuthorizationNotFoundException("No token, expected to have token");
        }
        // An empty group list passes once some token is present, without verifying it. A null list
        // still goes through verification below.
        if (groups != null && groups.isEmpty()) {
            return;
        }
        TokenData token = utils.getTokenFromRequest();
        UserTokenDTO dto = tokenProvider.validateToken(token);
        // validateToken returns null for tokens that cannot be parsed or fail signature checks.
        if (dto == null) {
            throw new AuthorizationFailedException("Invalid token");
        }
        StringBuilder buffer = new StringBuilder();
        boolean foundOne = false;
        if (groups == null) {
            return;
        }
        for (String group : groups) {
            // Every logged-in user holds ROLE_ANY: it never fails and counts as a match for ONE.
            if (group.equalsIgnoreCase("ROLE_ANY")) {
                foundOne = true;
                continue;
            }
            boolean roleFound = false;
            for (String userRole : dto.getRoleList()) {
                if (!group.equalsIgnoreCase(userRole)) {
                    continue;
                }
                if (validationType == RoleValidationType.ONE) {
                    foundOne = true;
                }
                roleFound = true;
                break;
            }
            if (!roleFound) {
                buffer.append("Role ").append(group).append(" not assigned to user");
            }
        }
        // && binds tighter than ||, so ALL fails if any group was reported missing and ONE fails
        // if no group matched. For example, with groups [admin, editor] and roles [EDITOR], ALL
        // throws naming admin, while ONE passes.
        if (buffer.length() > 0 && validationType == RoleValidationType.ALL || (!foundOne && validationType == RoleValidationType.ONE)) {
            throw new RolesNotFoundForTokenException(buffer.toString());
        }
    }

    @SneakyThrows
    public List<String> getValidGroups(List<String> groups) {
        TokenData token = utils.getTokenFromRequest();
        UserTokenDTO dto = tokenProvider.validateToken(token);
        List<String> validGroups = new ArrayList<>();
        if (dto != null && dto.getRoleList() != null) {
            validGroups = new ArrayList<>(dto.getRoleList());
            if (dto.getRoleList() != null && groups != null) {
                // retainAll uses equals, so unlike validate this overlap is case-sensitive, and it
                // keeps the token's order and duplicates.
                validGroups.retainAll(groups);
            } else {
                validGroups.clear();
            }
        }
        // An invalid token or no overlap leaves the list empty. The list is returned anyway, never
        // null.
        if (groups != null && validGroups.size() == 0) {
            StringBuffer buffer = new StringBuffer();
            groups.forEach(
                    role -> buffer.append("Role ").append(role).append(" not found ")
            );
            log.warn(buffer.toString());
        }
        return validGroups;
    }
}
