package systems.solririx.auth.form;

import lombok.Data;

import systems.solririx.shared.postgres.form.DefaultForm;

/**
 * Membership of a user (UserData id) in a scope (scope id).
 */
@Data
public class UserInScopeForm implements DefaultForm {
    private Long id;
    private Long user;
    private Long scope;
}
