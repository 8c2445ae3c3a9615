package systems.solririx.usb.auth.entity;

import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.shared.entity.BaseEntity;

/**
 * An outside server, e.g. an LDAP directory (type ServerTypeProvider.LDAP): host, port, bind
 * account, and serverParam, the search base.
 */
@Data
@Entity
@EqualsAndHashCode(callSuper = false)
public class ServerConfig extends BaseEntity {
    private String host;

    private Integer port;

    private String userName;

    private String password;

    private String serverParam;

    private Long type;

    private Boolean active;
}
