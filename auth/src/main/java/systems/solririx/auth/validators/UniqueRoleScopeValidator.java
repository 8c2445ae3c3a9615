/*
 * Rejects a role form whose role is already linked to the chosen scope. The scope is resolved from
 * the form's scope id, and the role service then reports whether that role–scope pair exists; an
 * existing pair gives a failed result.
 */
package systems.solririx.auth.validators;

import systems.solririx.auth.form.RoleForm;
import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.auth.service.RoleServiceImpl;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.model.ScopeModel;
import systems.solririx.shared.pojo_form.ValidationResult;
import systems.solririx.shared.validation.ValueValidator;

public class UniqueRoleScopeValidator implements ValueValidator<RoleForm, String> {

  @Override
  public ValidationResult validate(Class<?> serviceClass, RoleForm element, String field, String value, boolean edit, WebContext.LocalWebContext context) {

    // The relation check takes the scope model, not its id, so the id is resolved first.
    ScopeModel scope = context.getBean(AuthScopeService.class).findByIdOrThrow(element.getScope());

    boolean isDuplicate = context.getBean(RoleServiceImpl.class).isRelationExist(element.getRole(), scope);
    if (isDuplicate) {
      return ValidationResult.fail(context.getScoped("duplicate.relationship"));
    }

    return ValidationResult.PASSED;
  }
}
