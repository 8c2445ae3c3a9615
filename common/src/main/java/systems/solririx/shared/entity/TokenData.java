package systems.solririx.shared.entity;

/** A token as a request carries it: the raw token and the scope (AUTH_SCOPE) it was issued for. */
public class TokenData {
    private final String scope;
    private final String token;

    public TokenData(String scope, String token) {
        this.scope = scope;
        this.token = token;
    }

    public String getScope() {
        return scope;
    }

    public String getToken() {
        return token;
    }
}
