/*
 * Rejects adding a user to a scope when that user is already in it. The user and the scope are
 * both resolved from the ids on the form, then the user-in-scope service reports whether the pair
 * exists, and an existing pair gives a failed result.
 */
package systems.solririx.auth.validators;

import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.form.UserInScopeForm;
import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.auth.service.ProfilePageService;
import systems.solririx.auth.service.UserInScopeService;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.model.ScopeModel;
import systems.solririx.shared.pojo_form.ValidationResult;
import systems.solririx.shared.validation.ValueValidator;

public class UniqueUserScopeValidator implements ValueValidator<UserInScopeForm, Long> {

  @Override
  public ValidationResult validate(Class<?> serviceClass, UserInScopeForm element, String field, Long value, boolean edit, WebContext.LocalWebContext context) {

    // Both lookups run before the check because the relation query takes loaded objects instead of
    // raw ids.
    UserData user = context.getBean(ProfilePageService.class).findByIdOrThrow(element.getUser());
    ScopeModel scope = context.getBean(AuthScopeService.class).findByIdOrThrow(element.getScope());

    boolean isDuplicate = context.getBean(UserInScopeService.class).isRelationExist(user, scope);
    if (isDuplicate) {
      return ValidationResult.fail(context.getScoped("duplicate.relationship"));
    }

    return ValidationResult.PASSED;
  }
}
