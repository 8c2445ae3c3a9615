/*
 * Logs users in against the LDAP directory described by the active ServerConfig of LDAP type.
 * authorize binds as domain\login with the given password and copies the user's directory
 * attributes into a local UserData. It then makes sure a LoginPassword row exists, issues an
 * "LDAP" token carrying that login's roles and records the login in LoginHistory. The
 * request-facing authorize wraps this for requests whose AUTH-TYPE header is LDAP. blockUser,
 * logout and validate act on stored users and tokens.
 */
package systems.solririx.usb.auth.delegations.ldap;

import java.util.Hashtable;
import java.util.List;
import java.util.Optional;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.config.AuthorizationDelegator;
import systems.solririx.usb.auth.config.AuthorizeResponse;
import systems.solririx.usb.auth.data_providers.ServerTypeProvider;
import systems.solririx.usb.auth.delegations.simple.AuthorizationAttemptProcessor;
import systems.solririx.usb.auth.entity.LoginHistory;
import systems.solririx.usb.auth.entity.ServerConfig;
import systems.solririx.usb.auth.repository.LoginHistoryRepository;
import systems.solririx.usb.auth.repository.ServerConfigRepo;
import systems.solririx.usb.auth.repository.UserDataRepository;
import systems.solririx.usb.auth.role_validator.TokenProvider;
import systems.solririx.usb.auth.role_validator.entity.UserRole;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;
import systems.solririx.usb.auth.service.LoginPasswordService;
import systems.solririx.usb.auth.util.PasswordService;

public class LdapAuthorization implements AuthorizationAttemptProcessor, AuthorizationDelegator {
    private static final Logger log = LoggerFactory.getLogger(LdapAuthorization.class);

    @Override
    public <T extends UserTokenDTO> T authorize(LoginPassword loginPassword, WebContext.LocalWebContext context) {
        // With no active LDAP server this returns null instead of throwing.
        ServerConfig config = context.getBean(ServerConfigRepo.class).findFirstByActiveIsTrueAndType(ServerTypeProvider.LDAP).orElse(null);
        if (config == null){
            log.info(" NO LDAP CONFIG FOUND. return null");
            return null;
        }

        // The domain is required because it forms the first half of the bind name.
        if (loginPassword.getDomain() == null){
            throw new AuthorizationFailedException("Domain is required for authorization");
        }

        // An empty password is refused up front, because an LDAP simple bind with a name but no
        // password can be taken as an unauthenticated bind and succeed without any check.
        if (loginPassword.getPassword() == null || String.valueOf(loginPassword.getPassword()).isEmpty()){
            throw new AuthorizationFailedException(loginPassword.getLogin());
        }

        Hashtable<Object, Object> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        env.put("java.naming.provider.url", "ldap://" + config.getHost() + ":" + config.getPort());
        env.put("java.naming.security.authentication", "simple");
        env.put("java.naming.referral", "follow");
        // The bind name is the domain, a backslash, then the login; domain CORP and login jdoe
        // bind as CORP\jdoe.
        env.put("java.naming.security.principal", loginPassword.getDomain()+"\\" + loginPassword.getLogin());
        env.put("java.naming.security.credentials", loginPassword.getPassword());
        InitialLdapContext ctx = null;

        try {
            // Creating the context performs the bind, so wrong credentials surface here as a
            // NamingException. The catch below turns that into an AuthorizationFailedException
            // carrying only the login.
            ctx = new InitialLdapContext(env, null);
            // Directory data is fetched and saved before the local LoginPassword is touched, so a
            // login the search cannot find fails without creating a LoginPassword.
            UserData res = getUserInfo(loginPassword.getLogin(), ctx, getSearchControls(), config, context);

            ctx.close();
            LoginPasswordService lps = context.getBean(LoginPasswordService.class);
            Optional<LoginPassword> existingLoginPassword = lps.findUserByLogin(loginPassword.getLogin());
            // An existing stored LoginPassword replaces the submitted one, so roles are read from
            // the stored row; for a first-time user the submitted object is saved instead.
            if (existingLoginPassword.isPresent()) loginPassword = existingLoginPassword.get();
            else {
                loginPassword = lps.save(loginPassword);
            }
            UserTokenDTO dto = new UserTokenDTO();
            dto.setUserData(res);
            List<UserRole> roles = context.getBean(PasswordService.class).getRoles(loginPassword);
            String token = context.getBean(TokenProvider.class).createToken(dto, "LDAP", roles);
            // The token must be on the DTO before saveLoginAttempt, which copies it into the
            // history row.
            dto.setToken(token);
            dto.setRoles(roles);
            saveLoginAttempt(dto, context);

            return (T) dto;
        } catch (NamingException e) {
            throw new AuthorizationFailedException(loginPassword.getLogin());
        } finally {
            // Closing again here covers the paths where the search or a later step threw before
            // the context was closed above.
            if (ctx != null) try { ctx.close(); } catch (NamingException ignored) { }
        }


    }


    /**
     * Searches the whole subtree under the base, asks only for the listed attributes and turns on
     * link dereferencing.
     */
    private static SearchControls getSearchControls() {
        SearchControls cons = new SearchControls();
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);

        String[] attrIDs = {"distinguishedName",
                "sn",
                "givenname",
                "mail",
                "telephonenumber",
                "thumbnailPhoto"};
        cons.setReturningAttributes(attrIDs);
        cons.setDerefLinkFlag(true);
        return cons;
    }

    /**
     * Loads the UserData for the login, or starts a new one if none exists. It fills login, email,
     * name and phone from the first search hit, saves the record and returns the saved copy.
     */
    private UserData getUserInfo(String userName, InitialLdapContext ctx, SearchControls searchControls, ServerConfig config, WebContext.LocalWebContext context) {
        System.out.println("*** " + userName + " ***");
        UserData user = context.getBean(UserDataRepository.class).findByLogin(userName).orElse(new UserData());

        try {
            // the login is passed as a filter argument so that it gets escaped
            NamingEnumeration<SearchResult> answer = ctx.search(config.getServerParam(),
                    "sAMAccountName={0}", new Object[]{userName}, searchControls);

            // Only the first match is used. No match means the bind worked but the account is not
            // found under serverParam, and that is reported as a failed authorization.
            if (answer.hasMore()) {
                Attributes attrs = answer.next().getAttributes();
                user.setLogin(userName);
                user.setEmail(getValue(attrs.get("mail")));
                // The name is givenname, a space, then sn. With givenname Ann and no sn it becomes
                // "Ann ", because getValue turns a missing attribute into an empty string.
                user.setName(getValue(attrs.get("givenname")) + " " + getValue(attrs.get("sn")));
                user.setPhone(getValue(attrs.get("telephonenumber")));
                user.setEmail(getValue(attrs.get("mail")));
                user = context.getBean(UserDataRepository.class).save(user);
            } else {
                throw new AuthorizationFailedException("User had successfully logged in, but there is no info in LDAP about user" + userName);
            }

            answer.close();
        } catch (AuthorizationFailedException e){
            throw  e;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new AuthorizationFailedException(userName);
        }

        return user;
    }

    /**
     * A missing attribute arrives here as null; the exception that follows, like any other read
     * error, yields an empty string.
     */
    private String getValue(Attribute attribute) {
        try {
            return String.valueOf(attribute.get());
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public <T extends UserData> T createUser(LoginPassword loginPassword, WebContext.LocalWebContext context){
        return null;
    }

    /**
     * Writes one history row of type LDAP with the user's data, login and token; the date is set
     * when the LoginHistory is created. user.getUserData() must not be null.
     */
    @Override
    public void saveLoginAttempt(UserTokenDTO user, WebContext.LocalWebContext context) {
        LoginHistory history = new LoginHistory();
        log.debug("TRacing Login history started");
        history.setUserData(user.getUserData());
        history.setToken(user.getToken());
        history.setAuthorizationType("LDAP");
        history.setLogin(user.getUserData().getLogin());
        context.getBean(LoginHistoryRepository.class).save(history);

    }

    @Override
    public AuthorizeResponse authorize(HttpServletRequest request, LoginPassword password, WebContext.LocalWebContext context) {
        return AuthorizeResponse.of(authorize(password, context), false);
    }

    /**
     * Chosen only when the AUTH-TYPE header is exactly LDAP; a missing header gives false.
     */
    @Override
    public boolean shouldAuthorize(HttpServletRequest request, WebContext.LocalWebContext context) {
        if ("LDAP".equals(request.getHeader("AUTH-TYPE"))){
            log.debug("Header AUTH-TYPE declares to use VirtualUserAuth");
            return true;
        }
        log.debug("Header AUTH-TYPE declares not to use VirtualUserAuth");
        return false;
    }

    /**
     * Stores the blocked flag and removes all of that user's tokens only when blocking; unblocking
     * leaves tokens as they are. An unknown id throws ItemNotFoundException.
     */
    @Override
    public boolean blockUser(boolean block, Long userDataId, WebContext.LocalWebContext context) {
        var userDataRepository = context.getBean(UserDataRepository.class);
        UserData item = userDataRepository.findById(userDataId).orElseThrow(()-> new ItemNotFoundException(userDataId));
        item.setBlocked(block);
        userDataRepository.save(item);

        if (block) context.getBean(TokenProvider.class).removeAuthTokens(item.getId());
        return true;
    }

    /**
     * Removes the token under type LDAP, the type under which authorize issues it, and reports
     * true in every case.
     */
    @Override
    public boolean logout(String token, WebContext.LocalWebContext context) {
        context.getBean(TokenProvider.class).removeAuthToken(token, "LDAP");
        return true;
    }


    /**
     * SneakyThrows lets exceptions from dto.validate pass without a throws clause; no blocked
     * check is made here.
     */
    @Override
    @SneakyThrows
    public void validate(UserTokenDTO dto, WebContext.LocalWebContext context) {
        dto.validate(context);
    }
}
