/*
 * A Lombok data form with the user and scope ids of a membership; each id names
 * IdToObjectTransformer with its own service, ProfilePageService for user and AuthScopeService for
 * scope.
 */
package systems.solririx.auth.form;

import lombok.Data;

import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.auth.service.ProfilePageService;
import systems.solririx.auth.validators.UniqueUserScopeValidator;
import systems.solririx.shared.annotations.Validation;
import systems.solririx.shared.postgres.form.DefaultForm;
import systems.solririx.shared.utils.bean_copier.DataTransformer;
import systems.solririx.shared.utils.bean_copier.IdToObjectTransformer;

/**
 * Membership of a user (UserData id) in a scope (scope id).
 */
@Data
public class UserInScopeForm implements DefaultForm {
    private Long id;
    @DataTransformer(transFormWith = IdToObjectTransformer.class, additionalClass = ProfilePageService.class)
    private Long user;
    /**
     * Only this field carries UniqueUserScopeValidator, so the uniqueness check of the user and
     * scope pair is attached to scope, not to user.
     */
    @DataTransformer(transFormWith = IdToObjectTransformer.class, additionalClass = AuthScopeService.class)
    @Validation(UniqueUserScopeValidator.class)
    private Long scope;
}
