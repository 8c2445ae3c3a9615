package systems.solririx.auth.entity;

/**
 * The server configuration edited through ServerController; the rows are those of the shared
 * entity, so the LDAP lookups read what the controller writes.
 */
public class ServerConfig extends systems.solririx.shared.servers.model.ServerConfig {
}
