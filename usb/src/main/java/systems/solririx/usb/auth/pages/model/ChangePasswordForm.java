package systems.solririx.usb.auth.pages.model;

import lombok.Data;

import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.PojoFormElement;

/** The new password of the LoginPassword with this id. */
@Data
public class ChangePasswordForm implements DefaultForm {
    private Long id;

    @PojoFormElement(type = "password", required = true)
    private String password;
}
