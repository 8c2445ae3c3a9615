/*
 * Holds the sign-up fields; LoginPasswordService builds the profile from it in saveUserData and
 * the login record in formToPojo.
 */
package systems.solririx.usb.auth.pages.model;

import lombok.Data;

import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.PojoFormElement;

/** Sign-up: the e-mail becomes the login. */
@Data
public class RegistrationForm implements DefaultForm {
    private Long id;

    @PojoFormElement(type = "email", required = true)
    private String email;

    @PojoFormElement(required = true)
    private String name;

    @PojoFormElement(type = "password", required = true)
    private String password;
}
