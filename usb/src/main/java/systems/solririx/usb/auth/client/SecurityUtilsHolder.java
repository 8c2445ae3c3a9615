/*
 * Gives subclasses of ApplicationContext access to the SecurityUtils bean, which it fetches once
 * from the web context when it is constructed.
 */
package systems.solririx.usb.auth.client;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.utils.ApplicationContext;
import systems.solririx.usb.auth.client.utils.SecurityUtils;

public class SecurityUtilsHolder extends ApplicationContext {

    private final SecurityUtils utils;

    public SecurityUtilsHolder(WebContext context) {
        super(context);
        // Looked up in the constructor, so the SecurityUtils bean must already be available when
        // this holder is built.
        utils =  context.getBean(SecurityUtils.class);
    }

    public SecurityUtils getUtils() {
        return utils;
    }
}
