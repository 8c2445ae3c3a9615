package systems.solririx.auth.delegations.simple;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.service.LoginPasswordService;
import systems.solririx.shared.config.WebContext.LocalWebContext;
import systems.solririx.shared.exceptions.AccessDeniedException;

/**
 * Login by phone: the caller (PhoneAuthorizationDelegator) has checked the SMS code, which the
 * password carries, so no password is compared; the phone's LoginPassword gives the roles. The
 * tokens are of type DEFAULT (the phone delegator logs out as the default one does), the history
 * records "phone".
 */
public class SimplePhoneAuthorization extends SimpleTokenAuthorization {

    @Override
    protected LoginPassword check(LoginPassword loginPassword, LocalWebContext context, boolean isRefresh) {
        return context.getBean(LoginPasswordService.class).findUserByLogin(loginPassword.getLogin())
                .orElseThrow(() -> new AccessDeniedException(loginPassword.getLogin()));
    }

    @Override
    protected String historyType() {
        return "phone";
    }
}
