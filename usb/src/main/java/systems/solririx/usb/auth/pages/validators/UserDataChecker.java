/*
 * Access check for a UserData record that reuses the admin test from LoginPasswordSelfChecker; a
 * non-admin passes only when the record id equals the token's user id.
 */
package systems.solririx.usb.auth.pages.validators;

import java.util.Objects;

import systems.solririx.shared.annotations.security.selfchecker.AbstractSelfChecker;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemNotUserException;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;

/** Lets an admin, or the user the UserData is, pass. */
public class UserDataChecker extends AbstractSelfChecker<UserTokenDTO, UserData> {
    @Override
    public void check(UserTokenDTO token, UserData entity, WebContext.LocalWebContext context) {
        // Objects.equals lets a null record id match a token whose user id is also null.
        if (!LoginPasswordSelfChecker.isAdmin(token) && !Objects.equals(entity.getId(), token.getUserId())) {
            throw new ItemNotUserException();
        }
    }
}
