package systems.solririx.auth.form;

import lombok.Data;

import systems.solririx.shared.postgres.form.DefaultForm;

/**
 * A role (UserRole id) given to a login (LoginPassword id).
 */
@Data
public class RoleToUserForm implements DefaultForm {
    private Long id;
    private Long role;
    private Long password;
}
