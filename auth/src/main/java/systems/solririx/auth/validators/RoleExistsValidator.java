/*
 * Checks that a role name is not already taken, fetching the role service from the validation
 * context's bean lookup on each call. A name already in use still passes when editing, provided a
 * role is found for the form's role and id. Otherwise the failure key role_already_exists is
 * returned.
 */
package systems.solririx.auth.validators;

import systems.solririx.auth.form.RoleForm;
import systems.solririx.auth.role_validator.entity.UserRole;
import systems.solririx.auth.service.RoleServiceImpl;
import systems.solririx.shared.annotations.ValidationContent;
import systems.solririx.shared.pojo_form.ValidationResult;
import systems.solririx.shared.validation.ValueValidator;

public class RoleExistsValidator implements ValueValidator<RoleForm, String> {

    @Override
    public ValidationResult validate(RoleForm element, String value, ValidationContent content) {
        RoleServiceImpl roleService = content.getContext().getBean(RoleServiceImpl.class);
        if(!roleService.existsByName(value)){
            return ValidationResult.PASSED;
        } else if(content.isEdit()){
            // The lookup uses element.getRole() rather than value, together with the form id.
            UserRole item = roleService.findFirstByName(element.getRole(), element.getId());
            if(item != null){
                return ValidationResult.PASSED;
            } else {
                return ValidationResult.fail("role_already_exists");
            }
        } else {
            return ValidationResult.fail("role_already_exists");
        }
    }
}
