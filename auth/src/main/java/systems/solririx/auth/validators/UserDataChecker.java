package systems.solririx.auth.validators;

import java.util.Objects;

import systems.solririx.auth.role_validator.entity.UserTokenDTO;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.entity.IDHolder;
import systems.solririx.shared.exceptions.ItemNotUserException;

/** Only the user itself (the profile's id is the token's user id) or an admin may touch a profile. */
public class UserDataChecker extends systems.solririx.shared.annotations.security.selfchecker.AbstractSelfChecker<UserTokenDTO, IDHolder> {

    @Override
    public void check(UserTokenDTO token, IDHolder entity, WebContext.LocalWebContext context) {
        boolean admin = token != null && token.getRoleList() != null && token.getRoleList().contains("ROLE_ADMIN");
        if (admin || token != null && entity != null && Objects.equals(token.getUserId(), entity.getId())) return;
        throw new ItemNotUserException();
    }
}
