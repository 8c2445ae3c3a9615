/*
 * A Lombok data form holding only ids; its DataTransformer annotations name IdToObjectTransformer,
 * paired with RoleServiceImpl for role and LoginPasswordService for password.
 */
package systems.solririx.auth.form;

import lombok.Data;

import systems.solririx.auth.service.LoginPasswordService;
import systems.solririx.auth.service.RoleServiceImpl;
import systems.solririx.shared.postgres.form.DefaultForm;
import systems.solririx.shared.utils.bean_copier.DataTransformer;
import systems.solririx.shared.utils.bean_copier.IdToObjectTransformer;

/**
 * A role (UserRole id) given to a login (LoginPassword id).
 */
@Data
public class RoleToUserForm implements DefaultForm {
    private Long id;
    /**
     * The field stays a plain Long; the transformer and service are given only through this
     * annotation.
     */
    @DataTransformer(transFormWith = IdToObjectTransformer.class, additionalClass = RoleServiceImpl.class)
    private Long role;
    @DataTransformer(transFormWith = IdToObjectTransformer.class, additionalClass = LoginPasswordService.class)
    private Long password;
}
