/*
 * Carries a user's editable profile fields between a web form and its service. The PojoFormElement
 * annotations choose input types: login is hidden and email is an email field.
 */
package systems.solririx.usb.auth.client.entity;

import lombok.Data;

import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.PojoFormElement;

/** The editable profile fields of a UserData. */
@Data
public class UserDataForm implements DefaultForm {
    private Long id;

    @PojoFormElement(type = "hidden")
    private String login;

    private String name;

    @PojoFormElement(type = "email")
    private String email;

    private String phone;

    private String imagePath;
}
