/*
 * Serves /api/v3/auth login, admin block and logout, choosing the handler for each request from a
 * static registry of AuthorizationDelegator instances. Each endpoint asks the registered
 * delegators in turn whether they handle the request and uses the first that agrees. If none does,
 * it throws AuthorizationInvalidDelegator naming the AUTH-TYPE header and the registered names.
 * The static block fills the registry with DEFAULT, VIRTUAL and LDAP, and
 * registerAuthorizationDelegator can add more.
 */
package systems.solririx.usb.auth.controller;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import systems.solririx.shared.annotations.security.Secured;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AuthorizationNotFoundException;
import systems.solririx.shared.utils.ApplicationContext;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.utils.SecurityUtils;
import systems.solririx.usb.auth.config.AuthorizationDelegator;
import systems.solririx.usb.auth.config.AuthorizeResponse;
import systems.solririx.usb.auth.delegations.ldap.LdapAuthorization;
import systems.solririx.usb.auth.delegations.simple.DefaultAuthorizationDelegator;
import systems.solririx.usb.auth.delegations.virtual.VirtualUserAuthorizationDelegator;
import systems.solririx.usb.auth.exception.AuthorizationInvalidDelegator;
import systems.solririx.usb.auth.exception.LogoutException;

@RestController
@Secured
@CrossOrigin(origins = "*")
@RequestMapping("/api/v3/auth")
public class AuthorizeControllerVersion2 extends ApplicationContext {

    /**
     * A HashMap iterates in hash order, not registration order, so when several delegators accept
     * a request, which one wins depends on that order.
     */
    private final static Map<String, AuthorizationDelegator> delegatorMap;

    public AuthorizeControllerVersion2(WebContext context) {
        super(context);
    }

    static {
        delegatorMap = new HashMap<>();
        registerAuthorizationDelegator("DEFAULT", new DefaultAuthorizationDelegator());
        registerAuthorizationDelegator("VIRTUAL", new VirtualUserAuthorizationDelegator());
        registerAuthorizationDelegator("LDAP", new LdapAuthorization());
    }

    /**
     * Registering an existing name replaces the earlier delegator. The map is static, so a change
     * applies to every instance of this controller.
     */
    public static void registerAuthorizationDelegator(String name, AuthorizationDelegator delegator){
        delegatorMap.put(name, delegator);
    }
    @PostMapping("/login")
    public AuthorizeResponse login(HttpServletRequest req, @RequestBody LoginPassword loginPassword){
        // The first delegator whose shouldAuthorize returns true handles the login, and the rest
        // are not asked.
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if(delegator.shouldAuthorize(req, getContext()))
                return delegator.authorize(req, loginPassword, getContext());
        }
        // With no AUTH-TYPE header, the message shows "null" as the type.
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH-TYPE")
                + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }

    /**
     * Restricted to ROLE_ADMIN; the chosen delegator is always told to block (true), never to
     * unblock.
     */
    @PostMapping("/block/{user}")
    @WithRole("ROLE_ADMIN")
    public boolean blockUser(HttpServletRequest req, @PathVariable("user") Long user){
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if(delegator.shouldAuthorize(req, getContext())){
                return delegator.blockUser(true, user, getContext());
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH-TYPE")
                + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }

    @PostMapping("/logout")
    public String logout(HttpServletRequest req){
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if(delegator.shouldAuthorize(req, getContext())){
                try {
                    // The token is read through the SecurityUtils bean, and the delegator's answer
                    // is sent back as text; a missing token becomes a LogoutException.
                    return String.valueOf(delegator.logout(getBean(SecurityUtils.class).getTokenFromRequest(), getContext()));
                } catch (AuthorizationNotFoundException e) {
                    throw new LogoutException("No token on request. cannot logout");
                }
            }
        }
        // Reached only when no registered delegator accepts the request.
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH-TYPE")
                + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }
}
