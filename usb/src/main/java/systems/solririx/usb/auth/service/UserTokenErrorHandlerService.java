/*
 * Hands a WebContext to the shared ApplicationContext base and adds no behaviour of its own.
 */
package systems.solririx.usb.auth.service;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.utils.ApplicationContext;

public class UserTokenErrorHandlerService extends ApplicationContext {
    public UserTokenErrorHandlerService(WebContext context) {
        super(context);
    }
}
