/*
 * Checks that the current request carries a token and that the token's roles meet a required list.
 * validate first requires an Authorization header or a user from SecurityUtils, then reads the
 * token from the request through SecurityUtils and parses it with TokenProviderClient.
 * RoleValidationType ONE needs one matching role, ALL needs every role. getValidGroups returns the
 * token's roles that also appear in the requested list. Both methods rely on SecurityUtils reading
 * the request token.
 */
package systems.solririx.usb.auth.client.utils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

import systems.solririx.shared.exceptions.AuthorizationNotFoundException;
import systems.solririx.usb.auth.role_validator.entity.UserRole;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;
import systems.solririx.usb.auth.role_validator.exception.RolesNotFoundForTokenException;

@Service
public class TokenValidator {

    private static final Logger log = LoggerFactory.getLogger(TokenValidator.class);

    private final TokenProviderClient tokenProvider;

    private final SecurityUtils utils;

    /**
     * Both collaborators come in through the constructor.
     */
    public TokenValidator(TokenProviderClient tokenProvider, SecurityUtils securityUtils) {
        this.tokenProvider = tokenProvider;
        this.utils = securityUtils;
    }

    public void validate(HttpServletRequest request, List<String> roles,
                         RoleValidationType validationType)
            throws AuthorizationNotFoundException, RolesNotFoundForTokenException {
        log.info("----- auth client started ------");
        if (request.getHeader(HttpHeaders.AUTHORIZATION) == null && utils.get() == null) {
            throw new AuthorizationNotFoundException("No token, expected to have token");
        }
        // An empty list means no role is required, so the token is not parsed at all; a null list
        // still gets parsed and returns below.
        if (roles != null && roles.isEmpty())
            return;
        String token = utils.getTokenFromRequest();
        // validateToken strips the "Bearer " prefix, so the raw header value works here.
        UserTokenDTO dto = tokenProvider.validateToken(token);
        if (dto == null) throw new AuthorizationNotFoundException("Token is invalid or expired");

        StringBuilder buffer = new StringBuilder();
        boolean foundOne = false;
        if (roles == null) {
            return;
        }
        for (String role : roles) {
            // "ROLE_ANY" satisfies ONE and, as it never adds to the buffer, never makes ALL fail.
            if (role.equalsIgnoreCase("ROLE_ANY")) {
                foundOne = true;
                continue;
            }

            boolean roleFound = false;
            for (UserRole userRole : dto.getRoleList()) {
                if (role.equalsIgnoreCase(userRole.getRole())) {
                    // With ALL, foundOne is never set; only the buffer of missing roles decides.
                    if (validationType == RoleValidationType.ONE)
                        foundOne = true;
                    roleFound = true;
                    break;
                }
            }
            if (!roleFound) {
                // Messages are appended with no separator between them.
                buffer.append("Role ").append(role).append(" not assigned to user");
            }
        }

        // Example: required [A, B], user holds [A]. ALL leaves "Role B not assigned to user" in
        // the buffer and throws; ONE has foundOne true and passes.
        if ((buffer.length() > 0 && validationType == RoleValidationType.ALL)
                ||
                ((!foundOne && validationType == RoleValidationType.ONE))) {
            throw new RolesNotFoundForTokenException(buffer.toString());
        }
    }

    public List<String> getValidGroups(List<String> roles) {
        String token = utils.getTokenFromRequest();
        UserTokenDTO dto = tokenProvider.validateToken(token);

        List<String> validGroups = new ArrayList<>();

        // An invalid token or one with no roles leaves the list empty.
        if (dto != null && dto.getRoleList() != null) {
            validGroups = dto.getRoleList()
                    .stream().map(UserRole::getRole)
                    .collect(Collectors.toList());
            // In this branch the role list is non-null, so only a null roles argument empties the
            // result.
            if (dto.getRoleList() == null || roles == null) {
                validGroups.clear();
            } else {
                // retainAll compares exactly, unlike the case-insensitive match in validate:
                // "role_admin" does not keep "ROLE_ADMIN".
                validGroups.retainAll(roles);
            }
        }

        // Warns when nothing matched, including an invalid token; the result is an empty list,
        // never null.
        if (roles != null && validGroups.size() == 0) {
            StringBuffer buffer = new StringBuffer();
            roles.forEach(role -> buffer.append("Role ").append(role).append(" not found "));
            log.warn(buffer.toString());
        }
        return validGroups;
    }

    private CloseableHttpClient createDefaultClient() throws NoSuchAlgorithmException, KeyManagementException {
        // uses the default trust managers of the JVM
        final SSLContext sslcontext = SSLContexts.custom().build();
        // Allows only the one protocol listed and checks host names with the library's default
        // verifier.
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                sslcontext,
                new String[]{"TLSv1"},
                null,
                SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        return HttpClients.custom()
                .setSSLSocketFactory(sslsf)
                .build();
    }
}
