/*
 * Stand-in for the Active Directory / LDAP server the two programs log users in against (no
 * directory server is reachable from here). An UnboundID in-memory directory server on
 * 127.0.0.1 loaded with directory.ldif (AD-style users under dc=example,dc=local). It accepts the
 * down-level simple bind "EXAMPLE\login" (and "login@example.local") the way AD does: the name is
 * mapped to the entry with that sAMAccountName (userPrincipalName), whose userPassword the
 * directory then checks. See the README.
 */
package systems.solririx.stubs.ldap;

import java.io.InputStream;
import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

public final class LdapStub implements AutoCloseable {

    /** Search base (ServerConfig.serverParam). */
    public static final String BASE_DN = "dc=example,dc=local";
    /** NetBIOS domain name to send as the login's domain. */
    public static final String DOMAIN = "EXAMPLE";
    /** Service account (ServerConfig.userName / password). */
    public static final String SERVICE_USER = DOMAIN + "\\svc-ldap";
    public static final String SERVICE_PASSWORD = "Service#2024";

    public static final int DEFAULT_PORT = 10389;
    private static final String LDIF = "directory.ldif";

    private final InMemoryDirectoryServer server;

    private LdapStub(int port) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP",
                InetAddress.getByName("127.0.0.1"), port, null));
        // AD attributes (sAMAccountName, objectClass user, ...) are not in the standard schema
        config.setSchema(null);
        config.addInMemoryOperationInterceptor(new AdBindNames());
        server = new InMemoryDirectoryServer(config);
        try (InputStream in = LdapStub.class.getResourceAsStream(LDIF)) {
            server.importFromLDIF(true, new LDIFReader(in));
        }
        server.startListening();
    }

    /** Starts the directory on 127.0.0.1:port (0 picks a free port). */
    public static LdapStub start(int port) throws Exception {
        return new LdapStub(port);
    }

    public int getListenPort() {
        return server.getListenPort();
    }

    @Override
    public void close() {
        server.shutDown(true);
    }

    /** Usage: LdapStub [port]; the port may also be given as -Dldap.port. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("ldap.port", DEFAULT_PORT);
        LdapStub stub = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::close));
        System.out.println("LDAP stand-in listening on 127.0.0.1:" + stub.getListenPort()
                + ", domain " + DOMAIN + ", search base " + BASE_DN);
        Thread.currentThread().join();
    }

    /** Maps the AD bind names "DOMAIN\login" and "login@domain" to the account's DN. */
    private final class AdBindNames extends InMemoryOperationInterceptor {
        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            SimpleBindRequest bind = request.getRequest();
            String name = bind.getBindDN();
            if (name.isEmpty() || DN.isValidDN(name)) {
                return;
            }
            Filter filter;
            int slash = name.indexOf('\\');
            if (slash >= 0) {
                if (!DOMAIN.equalsIgnoreCase(name.substring(0, slash))) {
                    throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "Unknown domain in " + name);
                }
                filter = Filter.createEqualityFilter("sAMAccountName", name.substring(slash + 1));
            } else {
                filter = Filter.createEqualityFilter("userPrincipalName", name);
            }
            SearchResultEntry entry = server.searchForEntry(BASE_DN, SearchScope.SUB, filter);
            if (entry == null) {
                throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "No account " + name);
            }
            request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue(), bind.getControls()));
        }
    }
}
