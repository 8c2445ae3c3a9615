package systems.solririx.shared.servers.providers;

/**
 * The kinds of servers a ServerConfig row can describe (its type).
 */
public class ServerTypeProvider {
    public static final Long FILE_STORAGE = 0L;
    public static final Long LDAP = 1L;
}
