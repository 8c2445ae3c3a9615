package systems.solririx.usb.auth.pages.validators;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.pojo_form.FormValueValidator;
import systems.solririx.shared.pojo_form.ValidationResult;
import systems.solririx.usb.auth.pages.model.RoleForm;
import systems.solririx.usb.auth.service.RoleServiceImpl;

/**
 * Passes only when no role with this name exists yet, so a new role cannot reuse a taken name;
 * otherwise fails with key role_already_exists.
 */
public class RoleExistsValidator implements FormValueValidator<RoleForm, String> {
    @Override
    public ValidationResult validate(RoleForm element, String field, String value, WebContext.LocalWebContext context) {
        final RoleServiceImpl roleService = context.getBean(RoleServiceImpl.class);
        boolean res = roleService.existsByName(value);
        if (!res) {
            return ValidationResult.PASSED;
        }
        return ValidationResult.fail("role_already_exists");
    }
}
