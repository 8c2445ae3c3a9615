/*
 * Serves the api/v2/auth endpoints. Login, virtual-user login and restore pass straight to
 * AuthenticationService; restore's result is translated through the context. The test endpoint
 * takes the first active LDAP server config, binds with that config's account through JNDI, looks
 * up the posted login by sAMAccountName and prints the attributes found. It returns null in every
 * case. Beans and the context come from the ApplicationContext base built from the injected
 * WebContext.
 */
package systems.solririx.usb.auth.controller;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.utils.ApplicationContext;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.client.utils.AuthenticationService;
import systems.solririx.usb.auth.data_providers.ServerTypeProvider;
import systems.solririx.usb.auth.entity.ServerConfig;
import systems.solririx.usb.auth.repository.ServerConfigRepo;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;

@RequestMapping("api/v2/auth")
@RestController
public class AuthorizeController extends ApplicationContext {
    static private final Logger log = LoggerFactory.getLogger(AuthorizeController.class);

    private final AuthenticationService userService;

    public AuthorizeController(final AuthenticationService userService, WebContext context) {
        super(context);
        this.userService = userService;
    }

    /**
     * The token comes from AuthenticationService.authorize using the posted credentials alone.
     */
    @PostMapping(path = "/login", produces = APPLICATION_JSON_VALUE)
    public UserTokenDTO directLogin(@RequestBody LoginPassword password,
                              @RequestParam(required = false) String backUrl,
                              HttpServletRequest httpServletRequest) {
        return  userService.authorize(password);
    }

    @SneakyThrows
    @GetMapping("/test")
    public UserTokenDTO authLdap(@RequestBody LoginPassword loginPassword){
        ServerConfigRepo repo = getBean(ServerConfigRepo.class);
        // Without an active LDAP config no directory is contacted.
        ServerConfig config = repo.findFirstByActiveIsTrueAndType(ServerTypeProvider.LDAP).orElse(null);
        if(config == null){
            // NO LDAP CONFIGURATION FOUND
            log.info(" NO LDAP CONFIG FOUND. return null");
            return null;
        }

        Hashtable<Object, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://"+config.getHost() + ":" +config.getPort());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.REFERRAL, "follow");
        // The bind uses the account stored in the config; from the request body only the login is
        // used, as the search value.
        env.put(Context.SECURITY_PRINCIPAL, config.getUserName());
        env.put(Context.SECURITY_CREDENTIALS, config.getPassword());

        // Creating the context performs the bind, so wrong config credentials throw here.
        InitialLdapContext ctx = new InitialLdapContext(env, null);
        getUserInfo(loginPassword.getLogin(), ctx, getSearchControls(), config);
        // Reached after any lookup result, since getUserInfo catches its own exceptions.
        ctx.close();
        return null;
    }


    // Prints the directory attributes of the account to the console
    private static UserData getUserInfo(String userName,
                                      InitialLdapContext ctx,
                                      SearchControls searchControls, ServerConfig config) {
        System.out.println("*** " + userName + " ***");

        UserData user = null;
        try {
            // The search base comes from the config, and JNDI escapes the login when it
            // substitutes {0} into the filter. Only the first match is read.
            NamingEnumeration<SearchResult> answer = ctx.search(config.getServerParam(),
                    "sAMAccountName={0}", new Object[]{userName}, searchControls);

            if (answer.hasMore()) {
                Attributes attrs = answer.next().getAttributes();

                System.out.println(attrs.get("distinguishedName"));
                System.out.println(attrs.get("givenname"));
                System.out.println(attrs.get("sn"));
                System.out.println(attrs.get("mail"));
                System.out.println(attrs.get("telephonenumber"));
                byte[] bs = attrs.get("thumbnailPhoto") == null ? null : (byte[]) attrs.get("thumbnailPhoto").get();


            } else {
                System.out.println("user not found.");
            }
            answer.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }



    // Prepare Search Controls
    private static SearchControls getSearchControls() {
        SearchControls cons = new SearchControls();
        // Subtree scope searches every level below the base, and only the listed attributes come
        // back.
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String[] attrIDs = { "distinguishedName", "sn" , "givenname" , "mail", "telephonenumber", "thumbnailPhoto"};
        cons.setReturningAttributes(attrIDs);
        // Aliases are followed to their targets during the search.
        cons.setDerefLinkFlag(true);
        return cons;
    }



    /**
     * Searches only the direct children of the base, stops after 13000 ms and returns at most 100
     * entries.
     */
    private SearchControls getSimpleSearchControls() {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        searchControls.setTimeLimit(13000);
        searchControls.setCountLimit(100);
        return searchControls;
    }



    @PostMapping(path = "/authorize_virtual_user", produces = APPLICATION_JSON_VALUE)
    public UserTokenDTO virtualLogin(@RequestBody LoginPassword password) {
        // Delegates to the service's virtual-user authorization with the posted credentials.
        return userService.authorizeVirtual(password);
    }

    @PostMapping(path = "/restore/{login}", produces = MediaType.TEXT_HTML_VALUE)
    public String restore(@PathVariable("login") String login) {
        // restore returns a message key, which the context turns into translated text for the HTML
        // response.
        return getContext().getMessageTranslation(userService.restore(login, getContext()));
    }
}
