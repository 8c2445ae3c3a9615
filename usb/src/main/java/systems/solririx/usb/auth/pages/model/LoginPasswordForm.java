package systems.solririx.usb.auth.pages.model;

import lombok.Data;

import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.PojoFormElement;
import systems.solririx.shared.pojo_view.PojoListView;

/** A login on the users page; on edit an empty password keeps the stored one. */
@Data
@PojoListView
public class LoginPasswordForm implements DefaultForm {
    private Long id;

    @PojoFormElement(required = true)
    private String login;

    @PojoFormElement(type = "password")
    private String password;

    @PojoFormElement(type = "checkbox")
    private Boolean twoFactor;
}
