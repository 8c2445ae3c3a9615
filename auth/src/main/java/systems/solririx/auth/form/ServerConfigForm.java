package systems.solririx.auth.form;

import lombok.Data;

import systems.solririx.shared.postgres.form.DefaultForm;

/**
 * An outside server the program talks to; type 1 is LDAP.
 */
@Data
public class ServerConfigForm implements DefaultForm {
    private Long id;
    private String host;
    private Integer port;
    private String userName;
    private String password;
    private String serverParam;
    private Long type;
    private Boolean active;
}
