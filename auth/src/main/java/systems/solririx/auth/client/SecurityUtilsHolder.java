/*
 * Fetches the SecurityUtils bean from the given WebContext once, in the constructor, and hands the
 * context on to its ApplicationContext parent.
 */
package systems.solririx.auth.client;

import systems.solririx.shared.auth_client.SecurityUtils;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.utils.ApplicationContext;

public class SecurityUtilsHolder extends ApplicationContext {
    private final SecurityUtils utils;
    public SecurityUtilsHolder(WebContext context) {
        super(context);
        // Looked up once, so getUtils returns this same reference every time.
        this.utils = context.getBean(SecurityUtils.class);
    }

    public SecurityUtils getUtils() {
        return utils;
    }
}
