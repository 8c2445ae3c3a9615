package systems.solririx.auth.delegations.simple;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.entity.LoginHistory;
import systems.solririx.auth.repository.LoginHistoryRepository;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.service.LoginPasswordService;
import systems.solririx.auth.util.PasswordService;
import systems.solririx.shared.auth_client.form.UserTokenDTO;
import systems.solririx.shared.config.WebContext.LocalWebContext;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.scopes.model.ScopeModel;

/**
 * Login with login and password (type DEFAULT): the password is hashed (kept as it is on a
 * refresh, which hands the stored hash) and must match the LoginPassword (and the two-factor code
 * when two-factor is on); the user is found or created by login, and a token pair of the scope is
 * issued and recorded in the login history. Subclasses change the credential check and the types.
 */
public class SimpleTokenAuthorization implements AuthorizationAttemptProcessor {

    @Override
    @SuppressWarnings("unchecked")
    public UserTokenDTO authorize(LoginPassword loginPassword, LocalWebContext context, ScopeModel scopeModel, boolean isRefresh) {
        LoginPassword stored;
        try {
            stored = check(loginPassword, context, isRefresh);
        } catch (AccessDeniedException e) {
            throw new AuthorizationFailedException(loginPassword.getLogin());
        }
        UserData user = context.getBean(UserDataRepository.class).findByLogin(stored.getLogin())
                .orElseGet(() -> createUser(stored, context));
        return createUserTokenDTO(new UserTokenCreationParams(user, stored, context, tokenType()));
    }

    /** The stored LoginPassword whose user logs in; AccessDeniedException when the credentials fail. */
    protected LoginPassword check(LoginPassword loginPassword, LocalWebContext context, boolean isRefresh) {
        loginPassword.setPassword(context.getBean(PasswordService.class).toPassword(loginPassword.getPassword(), isRefresh));
        return context.getBean(LoginPasswordService.class).findOrThrow(loginPassword, true);
    }

    /** The type of the tokens issued (logout removes tokens of its delegator's type). */
    protected String tokenType() {
        return DefaultAuthorizationDelegator.AUTH_TYPE_DEFAULT;
    }

    /** The authorization type recorded in the login history. */
    protected String historyType() {
        return tokenType();
    }

    /** A user for a login that has none yet: login and email are the login. */
    @Override
    @SuppressWarnings("unchecked")
    public UserData createUser(LoginPassword loginPassword, LocalWebContext context) {
        UserData user = new UserData();
        user.setLogin(loginPassword.getLogin());
        user.setEmail(loginPassword.getLogin());
        return context.getBean(UserDataRepository.class).save(user);
    }

    @Override
    public void saveLoginAttempt(UserTokenDTO dto, LocalWebContext context) {
        LoginHistory history = new LoginHistory();
        history.setUserDataId(dto.getUserData().getId());
        history.setToken(dto.getToken());
        history.setRefreshToken(dto.getRefreshToken());
        history.setAuthorizationType(historyType());
        history.setLogin(dto.getUserData().getLogin());
        context.getBean(LoginHistoryRepository.class).save(history);
    }
}
