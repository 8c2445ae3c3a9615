package systems.solririx.usb.auth.pages.validators;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.pojo_form.FormValueValidator;
import systems.solririx.shared.pojo_form.ValidationResult;
import systems.solririx.usb.auth.pages.model.RoleForm;
import systems.solririx.usb.auth.service.RoleServiceImpl;

/**
 * Passes only when no other role has this name, so a role cannot take a name in use (an edited
 * role keeps its own); otherwise fails with key role_already_exists.
 */
public class RoleExistsValidator implements FormValueValidator<RoleForm, String> {
    @Override
    public ValidationResult validate(RoleForm element, String field, String value, WebContext.LocalWebContext context) {
        final RoleServiceImpl roleService = context.getBean(RoleServiceImpl.class);
        boolean res = roleService.existsByName(value) && roleService.getRepository().getByRole(value).stream()
                .anyMatch(role -> !role.getId().equals(element.getId()));
        if (!res) {
            return ValidationResult.PASSED;
        }
        return ValidationResult.fail("role_already_exists");
    }
}
