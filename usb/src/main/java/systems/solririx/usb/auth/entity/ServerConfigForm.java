/*
 * Holds the fields of a ServerConfig for the generic form and list views, with the same names as
 * the entity plus its id.
 */
package systems.solririx.usb.auth.entity;

import lombok.Data;

import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.PojoFormElement;
import systems.solririx.shared.pojo_view.PojoListView;
import systems.solririx.shared.pojo_view.PojoViewField;
import systems.solririx.usb.auth.data_providers.ServerTypeProvider;

/** A server on /admin/servers: the type is one of ServerTypeProvider's, shown by its label. */
@Data
@PojoListView
public class ServerConfigForm implements DefaultForm {
    private Long id;

    @PojoFormElement(required = true)
    private String host;

    private Integer port;

    private String userName;

    @PojoFormElement(type = "password")
    private String password;

    private String serverParam;

    /**
     * The form offers this as a choice from ServerTypeProvider.getItems, and lists show it through
     * convert, so a stored 1 displays as LDAP.
     */
    @PojoFormElement(required = true, dataProvider = ServerTypeProvider.class)
    @PojoViewField(converter = ServerTypeProvider.class)
    private Long type;

    private Boolean active;
}
