/*
 * Authenticates a login and password against a directory server over LDAP, then issues this
 * service's own tokens for that user. The request-level authorize finds the profile and scope,
 * then calls the lower-level authorize, which reads the active LDAP server config and binds with
 * the user's credentials. Next it searches the directory for the account and copies its attributes
 * into UserData, checks scope membership, ensures a stored LoginPassword and builds the token DTO.
 * refreshToken validates a stored refresh token and reruns that same path with the stored
 * LoginPassword. Logout and blocking remove tokens under the "LDAP" type, while registration and
 * both password operations are refused.
 */
package systems.solririx.auth.delegations.ldap;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.config.AuthorizationDelegator;
import systems.solririx.auth.config.AuthorizeResponse;
import systems.solririx.auth.delegations.simple.AuthorizationAttemptProcessor;
import systems.solririx.auth.delegations.simple.UserTokenCreationParams;
import systems.solririx.auth.entity.ActiveToken;
import systems.solririx.auth.entity.LoginHistory;
import systems.solririx.auth.entity.RefreshToken;
import systems.solririx.auth.form.ChangePasswordForm;
import systems.solririx.auth.form.RegistrationForm;
import systems.solririx.auth.repository.ActiveTokensRepo;
import systems.solririx.auth.repository.LoginHistoryRepository;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.role_validator.TokenProvider;
import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.auth.service.LoginPasswordService;
import systems.solririx.auth.service.ProfilePageService;
import systems.solririx.auth.service.RefreshTokenService;
import systems.solririx.auth.service.UserInScopeService;
import systems.solririx.shared.auth_client.form.UserTokenDTO;
import systems.solririx.shared.config.WebContext.LocalWebContext;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.scopes.service.ScopeService;
import systems.solririx.shared.servers.model.ServerConfig;
import systems.solririx.shared.servers.providers.ServerTypeProvider;
import systems.solririx.shared.servers.repository.ServerConfigRepo;

/**
 * Acts both as the attempt processor that creates tokens and as the delegator the request flow
 * selects by header.
 */
public class LdapAuthorization implements AuthorizationAttemptProcessor, AuthorizationDelegator {
    private static final Logger log = LoggerFactory.getLogger(LdapAuthorization.class);

    @Override
    public <T extends UserTokenDTO> T authorize(LoginPassword loginPassword, LocalWebContext context, ScopeModel scope, boolean isRefreshAuth) {
        ServerConfig config = getLdapConfig(context);
        if (config == null) {
            log.info(" NO LDAP CONFIG FOUND. return null");
            return null;
        }
        // Runs before the environment is built, so a null domain or an empty password never
        // reaches the bind.
        validateLoginPassword(loginPassword);
        Hashtable<Object, Object> env = setupLdapParameters(config, loginPassword);
        InitialLdapContext ctx = null;
        try {
            // The constructor performs the simple bind with the principal and credentials, so
            // wrong credentials surface here as a NamingException.
            ctx = new InitialLdapContext(env, null);
            UserData userInfo = getUserInfo(loginPassword.getLogin(), ctx, getSearchControls(), config, context);
            checkUserInScope(userInfo, scope, context);
            var loginPasswordService = context.getBean(LoginPasswordService.class);
            // The returned record replaces the argument: an existing login's stored entry is used,
            // otherwise the incoming one is saved first.
            loginPassword = findOrSaveLoginPassword(loginPasswordService, loginPassword);
            UserTokenCreationParams params = new UserTokenCreationParams(userInfo, loginPassword, context, "LDAP");
            return createUserTokenDTO(params);
        } catch (NamingException e) {
            throw new AuthorizationFailedException(loginPassword.getLogin());
        } finally {
            // ctx stays null if the bind failed, and close errors are swallowed so they cannot
            // replace the result or the thrown exception.
            if (ctx != null) try { ctx.close(); } catch (NamingException ignored) { }
        }
    }

    /**
     * Picks the first server config that is both active and of LDAP type, and yields null when
     * there is none.
     */
    private ServerConfig getLdapConfig(LocalWebContext context) {
        return context.getBean(ServerConfigRepo.class).
                filteredFirst(context.getDataFilterProvider().eq("active", true)
                        .and(context.getDataFilterProvider().eq("type", ServerTypeProvider.LDAP))).
                orElse(null);
    }

    private void validateLoginPassword(LoginPassword loginPassword) {
        if (loginPassword.getDomain() == null) {
            throw new AuthorizationFailedException("Domain is required for authorization");
        }
        // an empty password would make the bind anonymous, which the directory may accept
        if (loginPassword.getPassword() == null || loginPassword.getPassword().isEmpty()) {
            throw new AuthorizationFailedException(loginPassword.getLogin());
        }
    }

    private Hashtable<Object, Object> setupLdapParameters(ServerConfig config, LoginPassword loginPassword) {
        // Set up the environment for creating the initial context
        Hashtable<Object, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + config.getHost() + ":" + config.getPort());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.REFERRAL, "follow");
        env.put(javax.naming.Context.SECURITY_PRINCIPAL, loginPassword.getDomain() + "\\" + loginPassword.getLogin());
        env.put(Context.SECURITY_CREDENTIALS, loginPassword.getPassword());
        return env;
    }

    /**
     * Membership is checked only after getUserInfo has saved the profile, so a user outside the
     * scope still has the directory attributes stored.
     */
    private void checkUserInScope(UserData userInfo, ScopeModel scope, LocalWebContext context) {
        if (!context.getBean(UserInScopeService.class).isRelationExist(userInfo, scope)) {
            throw new AuthorizationFailedException(userInfo.getLogin());
        }
    }

    private LoginPassword findOrSaveLoginPassword(LoginPasswordService loginPasswordService, LoginPassword loginPassword) {
        return loginPasswordService.findUserByLogin(loginPassword.getLogin()).orElseGet(() -> loginPasswordService.save(loginPassword));
    }

    /**
     * Searches the whole subtree under the base and fetches only these six attributes, of which
     * getUserInfo reads mail, givenname, sn and telephonenumber.
     */
    private static SearchControls getSearchControls() {
        SearchControls cons = new SearchControls();
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String[] attrIDs = {"distinguishedName", "sn", "givenname", "mail", "telephonenumber", "thumbnailPhoto"};
        cons.setReturningAttributes(attrIDs);
        cons.setDerefLinkFlag(true);
        return cons;
    }

    /**
     * Updates the existing UserData for this login in place, or fills a new one, and saves it.
     * Only the first search match is read, and config.getServerParam() supplies the search base.
     */
    private UserData getUserInfo(String userName, InitialLdapContext ctx, SearchControls searchControls, ServerConfig config, LocalWebContext context) {
        System.out.println("*** " + userName + " ***");
        UserData user = context.getBean(UserDataRepository.class).findByLogin(userName).orElse(new UserData());
        NamingEnumeration<SearchResult> answer;
        try {
            // Searches the directory for the user's account; the login is passed as a filter argument so it gets escaped
            answer = ctx.search(config.getServerParam(), "sAMAccountName={0}", new Object[]{userName}, searchControls);
            if (!answer.hasMore()) {
                // The bind succeeded, but a missing account entry still fails the login.
                throw new AuthorizationFailedException("User had successfully logged in, but there is no info in LDAP about user" + userName);
            } else {
                Attributes attrs = answer.next().getAttributes();  //attributes of the object retrieved
                user.setLogin(userName);
                user.setEmail(getValue(attrs.get("mail")));
                // A missing attribute reads as "", so a given name "Ann" with no surname stores
                // "Ann ".
                user.setName(getValue(attrs.get("givenname")) + " " + getValue(attrs.get("sn")));
                user.setPhone(getValue(attrs.get("telephonenumber")));
                user.setEmail(getValue(attrs.get("mail")));
                user = context.getBean(UserDataRepository.class).save(user);
                answer.close();
            }
        } catch (AuthorizationFailedException e) {
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new AuthorizationFailedException(userName);
        }
        return user;
    }

    /**
     * attrs.get yields null for an attribute the entry lacks, and the resulting exception is
     * turned into "". A null value instead becomes the text "null" through String.valueOf.
     */
    private String getValue(Attribute attribute) {
        try {
            return String.valueOf(attribute.get());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Always null here; for LDAP logins, users are created or updated by getUserInfo during
     * authorize.
     */
    @Override
    public <T extends UserData> T createUser(LoginPassword loginPassword, LocalWebContext context) {
        return null;
    }

    /**
     * Records the tokens just issued under the authorization type "LDAP".
     */
    @Override
    public void saveLoginAttempt(UserTokenDTO user, LocalWebContext context) {
        LoginHistory history = new LoginHistory();
        log.debug("TRacing Login history started");
        history.setUserDataId(user.getUserData().getId());
        history.setToken(user.getToken());
        history.setRefreshToken(user.getRefreshToken());
        history.setAuthorizationType("LDAP");
        history.setLogin(user.getUserData().getLogin());
        context.getBean(LoginHistoryRepository.class).save(history);
    }

    @Override
    public AuthorizeResponse authorize(HttpServletRequest request, LoginPassword password, LocalWebContext context, boolean isRefreshAuth) {
        UserData user = context.getBean(ProfilePageService.class).findByLogin(password.getLogin()).
                orElseThrow(() -> ItemNotFoundException.fromId(password.getLogin()));
        ScopeModel scope = context.getBean(AuthScopeService.class).getScopeFromRequest(request, user.getId(), false);
        context.getBean(ProfilePageService.class).checkVerifiedUser(user, scope); // Проверяем зарегистрировался ли пользователь, если возможно
        return AuthorizeResponse.of(authorize(password, context, scope, isRefreshAuth), false);
    }

    @Override
    public AuthorizeResponse refreshToken(HttpServletRequest request, String refreshToken, LocalWebContext context) {
        RefreshToken token = context.getBean(RefreshTokenService.class).findByToken(refreshToken);
        ProfilePageService profilePageService = context.getBean(ProfilePageService.class);
        UserData user = profilePageService.filteredFirst(profilePageService.getFilterImpl().id(token.getUserDataId()).and(profilePageService.getNotDeletedQuery())).orElseThrow(() -> ItemNotFoundException.fromId(token.getUserDataId()));
        ScopeModel scope = context.getBean(ScopeService.class).findByName(request.getHeader("AUTH_SCOPE"), user.getId(), true);
        context.getBean(RefreshTokenService.class).validateRefreshToken(token, scope);
        LoginPassword password = context.getBean(LoginPasswordService.class).findUserByLogin(user.getLogin())
                .orElseThrow(() -> ItemNotFoundException.fromId("Login Password not found: " + user.getLogin()));
        return authorize(request, password, context, true);
    }

    @Override
    public boolean shouldAuthorize(HttpServletRequest request, LocalWebContext context) {
        // Only the exact value "LDAP" selects this delegator, and a missing header declines it.
        if ("LDAP".equals(request.getHeader("AUTH_TYPE"))) {
            log.debug("Header AUTH-TYPE declares to use VirtualUserAuth");
            return true;
        } else {
            log.debug("Header AUTH-TYPE declares not to use VirtualUserAuth");
            return false;
        }
    }

    @Override
    public boolean blockUser(boolean block, Long userDataId, LocalWebContext context) {
        UserDataRepository userDataRepository = context.getBean(UserDataRepository.class);
        UserData item = userDataRepository.findById(userDataId).orElseThrow(() -> ItemNotFoundException.fromId(userDataId));
        item.setBlocked(block);
        userDataRepository.save(item);

        List<ActiveToken> activeTokens = context.getBean(ActiveTokensRepo.class).findByUserDataIdAndActiveIsTrueAndDueGreaterThan(userDataId, new Date());
        for (ActiveToken token : activeTokens) {
            logout(token.getToken(), context, token.getScope());
        }
        return true;
    }

    @Override
    public boolean logout(String token, LocalWebContext context, ScopeModel scope) {
        context.getBean(TokenProvider.class).removeAuthToken(token, "LDAP", scope);
        return true;
    }

    @Override
    public boolean register(RegistrationForm form, LocalWebContext context, ScopeModel scope, Long invitationId) {
        throw new AccessDeniedException("User can not be registered in LDAP");
    }


    /**
     * SneakyThrows lets checked exceptions from dto.validate escape undeclared. No blocked-user
     * check is made here.
     */
    @SneakyThrows
    @Override
    public void validate(UserTokenDTO dto, LocalWebContext context) {
        dto.validate(context);
    }

    @Override
    public boolean changePassword(HttpServletRequest req, LocalWebContext context, ChangePasswordForm changePasswordForm, ScopeModel scope) {
        throw new AccessDeniedException("User can not be changed in LDAP");
    }

    @Override
    public String forgetPassword(HttpServletRequest req, LocalWebContext context, String login) {
        throw new AccessDeniedException("User can not restore password in LDAP");
    }

}
