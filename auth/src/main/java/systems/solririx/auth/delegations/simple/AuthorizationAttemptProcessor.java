/*
 * Defines one login attempt against a scope: authorize issues tokens, createUser creates the user,
 * and saveLoginAttempt records the attempt. The default createUserTokenDTO method is the shared
 * path that turns a known user into a token response. It gets every collaborator from the request
 * context, resolves the scope, copies the user into the shared DTO form, loads roles, and issues
 * and saves an access token linked to a refresh token. It then fills the DTO, records it through
 * saveLoginAttempt and returns it.
 */
package systems.solririx.auth.delegations.simple;

import java.util.List;
import java.util.stream.Collectors;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.entity.ActiveToken;
import systems.solririx.auth.entity.RefreshToken;
import systems.solririx.auth.repository.ActiveTokensRepo;
import systems.solririx.auth.role_validator.RefreshTokenProvider;
import systems.solririx.auth.role_validator.TokenProvider;
import systems.solririx.auth.role_validator.entity.UserRole;
import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.auth.util.PasswordService;
import systems.solririx.shared.auth_client.form.UserTokenDTO;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.config.WebContext.LocalWebContext;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

public interface AuthorizationAttemptProcessor {

    <T extends UserTokenDTO> T authorize(LoginPassword loginPassword, LocalWebContext context, ScopeModel scopeModel, boolean isRefresh);

    <T extends UserData> T createUser(LoginPassword loginPassword, LocalWebContext context);

    void saveLoginAttempt(UserTokenDTO dto, WebContext.LocalWebContext context);


    default <T extends UserTokenDTO> T createUserTokenDTO(UserTokenCreationParams params) {
        WebContext.LocalWebContext context = params.getContext();
        PasswordService passwordService = context.getBean(PasswordService.class);
        TokenProvider tokenProvider = context.getBean(TokenProvider.class);
        RefreshTokenProvider refreshTokenProvider = context.getBean(RefreshTokenProvider.class);
        // The scope is resolved from the current request for this user id, so the same user can
        // get different roles and tokens on different requests.
        ScopeModel scope = context.getBean(AuthScopeService.class).getScopeFromRequest(context.getRequest(), params.getUserData().getId(), false);
        UserTokenDTO dto = new UserTokenDTO();
        // The DTO carries the shared client UserData type, so the entity is copied into that form
        // instead of being set directly.
        dto.setUserData(context.getBean(BeanCopier.class).copy(params.getUserData(), systems.solririx.shared.auth_client.form.UserData.class));
        List<UserRole> roles = passwordService.getRoles(params.getLoginPassword(), scope);
        // At this point the DTO holds only the copied user data; token, due date and roles are
        // filled from the returned token below.
        ActiveToken token = tokenProvider.createToken(dto, params.getTokenType(), roles, scope);
        RefreshToken refreshToken = refreshTokenProvider.createRefreshToken(dto.getUserData(), params.getTokenType(), scope);
        // The refresh token is attached before the save, so the persisted access token already
        // references it.
        token.setRefreshToken(refreshToken);
        context.getBean(ActiveTokensRepo.class).save(token);
        dto.setToken(token.getToken());
        dto.setRefreshToken(refreshToken.getRefreshToken());
        dto.setDue(token.getDue());
        dto.setScope(scope.getName());
        dto.setRoles(roles.stream().map(UserRole::getRole).collect(Collectors.toList()));
        // The attempt is recorded only after every DTO field is set, so implementations see the
        // complete response.
        saveLoginAttempt(dto, context);
        // The object is always a plain UserTokenDTO, so T must be UserTokenDTO or a supertype;
        // binding a subtype fails with ClassCastException at the caller's assignment.
        return (T) dto;
    }

}
