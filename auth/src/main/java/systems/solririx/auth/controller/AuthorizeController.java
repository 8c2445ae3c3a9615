/*
 * Serves the authorization endpoints under api/v2/auth: direct login, virtual-user login and
 * account restore. Each of these delegates to AuthenticationService, and the two logins first
 * resolve a scope through AuthScopeService. A test endpoint binds to the active LDAP server from
 * the stored server configuration, searches for the given login and prints the attributes it
 * finds. Every bean except AuthenticationService is fetched on each call through getBean from the
 * ApplicationContext base class.
 */
package systems.solririx.auth.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.client.utils.AuthenticationService;
import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.auth.service.ProfilePageService;
import systems.solririx.shared.auth_client.form.UserTokenDTO;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.postgres.model.BaseEntity;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.servers.model.ServerConfig;
import systems.solririx.shared.servers.providers.ServerTypeProvider;
import systems.solririx.shared.servers.service.ServerConfigService;
import systems.solririx.shared.utils.ApplicationContext;

@Slf4j
@RestController
@RequestMapping("api/v2/auth")
public class AuthorizeController extends ApplicationContext {


    private final AuthenticationService userService;
    public AuthorizeController(AuthenticationService userService, WebContext context) {
        super(context);
        this.userService = userService;
    }

    @PostMapping(path = "/login", produces = "application/json")
    public UserTokenDTO directLogin(@RequestBody LoginPassword password, @RequestParam(required = false)String backUrl, HttpServletRequest httpServletRequest){
        // The login must belong to an existing profile, whose id feeds scope resolution. An
        // unknown login throws ItemNotFoundException before authorize is reached.
        Long userId = getBean(ProfilePageService.class).findByLogin(password.getLogin()).map(BaseEntity::getId).orElseThrow(()-> ItemNotFoundException.fromId(password.getLogin()));
        // Scope resolution receives the looked-up user id and false; virtualLogin passes the
        // current user and true instead.
        ScopeModel scope = getBean(AuthScopeService.class).getScopeFromRequest(httpServletRequest, userId, false);
        return userService.authorize(password, scope);
    }


    /**
     * Test endpoint: looks the user up in the active LDAP server and prints the found attributes.
     */
    @SneakyThrows
    @GetMapping("/test")
    public UserTokenDTO authLdap(@RequestBody LoginPassword loginPassword) {
        // Takes the first server configuration that is both active and of LDAP type. If there is
        // none, the endpoint returns null without connecting.
        ServerConfig cfg = getBean(ServerConfigService.class).getRepository().filteredFirst(getContext().getDataFilterProvider().eq("active", true)
                .and(getContext().getDataFilterProvider().eq("type", ServerTypeProvider.LDAP))).orElse(null);
        if(cfg == null){
            log.info(" NO LDAP CONFIG FOUND. return null");
            return null;
        }

        Hashtable<Object,Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://"+cfg.getHost()+":"+cfg.getPort());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        // Referrals returned by the directory are followed automatically.
        env.put(Context.REFERRAL, "follow");
        env.put(Context.SECURITY_PRINCIPAL, cfg.getUserName());
        env.put(Context.SECURITY_CREDENTIALS, cfg.getPassword());
        InitialLdapContext ctx = new InitialLdapContext(env, null);
        // getUserInfo catches its own exceptions, so the context is still closed when the search
        // fails. A failure while constructing the context propagates through SneakyThrows instead.
        getUserInfo(loginPassword.getLogin(), ctx, getSearchControls(), cfg);
        ctx.close();
        return null;
    }

    private static UserData getUserInfo(String userName, InitialLdapContext ctx, SearchControls searchControls, ServerConfig config) {
        System.out.println("*** " + userName + " ***");
        UserData user = null;
        try {
            // the user name is passed as a filter argument so it gets escaped
            NamingEnumeration<SearchResult> answer = ctx.search(config.getServerParam(), "sAMAccountName={0}", new Object[]{userName}, searchControls);
                // Only the first matching entry is read, and its attributes are limited to those
                // named in getSearchControls.
                if (answer.hasMore()) {
                Attributes attrs = answer.next().getAttributes();
                System.out.println(attrs.get("distinguishedName"));
                System.out.println(attrs.get("givenname"));
                System.out.println(attrs.get("sn"));
                System.out.println(attrs.get("mail"));
                System.out.println(attrs.get("telephonenumber"));
                // The cast to byte[] runs only when the attribute is present; otherwise bs stays
                // null.
                byte[] bs = attrs.get("thumbnailPhoto") == null ? null : (byte[]) attrs.get("thumbnailPhoto").get();
            } else {
                System.out.println("user not found.");
            }

            answer.close();

        } catch (Exception e) {
            // Any search or read failure is printed, and the method still returns normally.
            e.printStackTrace();
        }
        return user;
    }

    private static SearchControls getSearchControls() {
        SearchControls cons =  new SearchControls();
        // Subtree scope searches everything below the base, so entries in nested containers are
        // found too.
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String[] attrIDs = { "distinguishedName", "sn", "givenname", "mail", "telephonenumber", "thumbnailPhoto" };
        cons.setReturningAttributes(attrIDs);
        // Aliases are dereferenced during the search.
        cons.setDerefLinkFlag(true);
        return cons;
    }

    /**
     * One-level scope with a 13000 ms (13 second) time limit and at most 100 entries.
     */
    private SearchControls getSimpleSearchControls() {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        searchControls.setTimeLimit(13000);
        searchControls.setCountLimit(100);
        return searchControls;
    }


    @PostMapping(path = "/authorize_virtual_user", produces = "application/json")
    public UserTokenDTO virtualLogin(@RequestBody LoginPassword password){
        // The scope is built for the currently authenticated caller with the true flag, whereas
        // directLogin passes the looked-up user and false.
        ScopeModel scope = getBean(AuthScopeService.class).getScopeFromRequest(getContext().getRequest(), getCurrentUser(), true);
        return userService.authorizeVirtual(password, scope);
    }

    @PostMapping(path = "/restore/{login}", produces = "text/html")
    public String restore(@PathVariable("login")String login){
        // restore returns a message key, which is translated into the response text.
        return getContext().getMessageTranslation(userService.restore(login, getContext()));
    }
}
