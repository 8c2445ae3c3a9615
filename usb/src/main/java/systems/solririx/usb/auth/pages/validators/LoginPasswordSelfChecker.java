/*
 * Access check for a LoginPassword record: check either returns quietly or throws
 * ItemNotUserException, and its admin test is shared with UserDataChecker.
 */
package systems.solririx.usb.auth.pages.validators;

import java.util.Objects;

import systems.solririx.shared.annotations.security.selfchecker.AbstractSelfChecker;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemNotUserException;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.role_validator.entity.UserRole;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;

/** Lets an admin, or the user with the same login, pass. */
public class LoginPasswordSelfChecker extends AbstractSelfChecker<UserTokenDTO, LoginPassword> {
    @Override
    public void check(UserTokenDTO token, LoginPassword entity, WebContext.LocalWebContext context) {
        // Logins are compared with Objects.equals, so two null logins count as the same user.
        if (!isAdmin(token) && !Objects.equals(entity.getLogin(), token.getUserData().getLogin())) {
            throw new ItemNotUserException();
        }
    }

    static boolean isAdmin(UserTokenDTO token) {
        // A token with a null role list is never admin; otherwise any role whose name equals
        // ROLE_ADMIN grants it.
        return token.getRoleList() != null
                && token.getRoleList().stream().map(UserRole::getRole).anyMatch(UserRole.ROLE_ADMIN::equals);
    }
}
