package systems.solririx.usb.auth.entity;

import lombok.Data;

import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.PojoFormElement;

@Data
public class ServerConfigForm implements DefaultForm {
    private Long id;

    private String host;

    private Integer port;

    private String userName;

    @PojoFormElement(type = "password")
    private String password;

    private String serverParam;

    private Long type;

    private Boolean active;
}
