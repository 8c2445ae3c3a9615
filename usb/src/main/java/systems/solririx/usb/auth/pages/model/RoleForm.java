/*
 * Form for adding or editing a role; RoleExistsValidator checks the role name against other roles,
 * while the two auto-apply flags carry no form annotation.
 */
package systems.solririx.usb.auth.pages.model;

import lombok.Data;

import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.PojoFormElement;
import systems.solririx.shared.pojo_view.PojoListView;
import systems.solririx.usb.auth.pages.validators.RoleExistsValidator;

@Data
@PojoListView
public class RoleForm implements DefaultForm {
    private Long id;

    @PojoFormElement(required = true, validators = RoleExistsValidator.class)
    private String role;

    private Boolean autoApply;

    private Boolean autoApplyOnVirtualUser;
}
