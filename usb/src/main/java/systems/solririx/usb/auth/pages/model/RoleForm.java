package systems.solririx.usb.auth.pages.model;

import lombok.Data;

import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.PojoFormElement;

@Data
public class RoleForm implements DefaultForm {
    private Long id;

    @PojoFormElement(required = true)
    private String role;

    private Boolean autoApply;

    private Boolean autoApplyOnVirtualUser;
}
