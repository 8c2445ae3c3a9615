package systems.solririx.shared.servers.model;

import jakarta.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.shared.postgres.model.BaseEntity;

/**
 * An outside server the program talks to, e.g. an LDAP directory (type 1).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity(name = "server_config")
public class ServerConfig extends BaseEntity {
    private String host;
    private Integer port;
    private String userName;
    private String password;
    /** For LDAP: the search base. */
    private String serverParam;
    private Long type;
    private Boolean active;
}
