/*
 * Form fields of a virtual login: the id, the login marked available = false, and the isActive
 * flag.
 */
package systems.solririx.usb.auth.entity;

import lombok.Data;

import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.PojoFormElement;

@Data
public class VirtualLoginPasswordForm implements DefaultForm {
    private Long id;

    @PojoFormElement(available = false)
    private String login;

    private Boolean isActive;
}
