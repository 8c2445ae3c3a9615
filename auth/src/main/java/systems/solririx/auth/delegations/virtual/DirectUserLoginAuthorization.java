package systems.solririx.auth.delegations.virtual;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.delegations.simple.SimpleTokenAuthorization;
import systems.solririx.auth.service.LoginPasswordService;
import systems.solririx.shared.config.WebContext.LocalWebContext;

/**
 * Login with a virtual login: the raw virtual login and password are checked against the virtual
 * logins (LoginPasswordService.findOrThrow(.., false) hashes once), and the owner logs in with its
 * own LoginPassword's roles. Tokens and history carry the type given to the constructor. A refresh
 * checks the owner's stored LoginPassword instead.
 */
public class DirectUserLoginAuthorization extends SimpleTokenAuthorization {
    private final String tokenType;

    public DirectUserLoginAuthorization(String tokenType) {
        this.tokenType = tokenType;
    }

    @Override
    protected LoginPassword check(LoginPassword loginPassword, LocalWebContext context, boolean isRefresh) {
        // a refresh hands the owner's own stored LoginPassword
        if (isRefresh) return super.check(loginPassword, context, true);
        return context.getBean(LoginPasswordService.class).findOrThrow(loginPassword, false);
    }

    @Override
    protected String tokenType() {
        return tokenType;
    }
}
