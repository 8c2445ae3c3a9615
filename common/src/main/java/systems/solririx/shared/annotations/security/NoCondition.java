/*
 * The default ignoreOnCondition check of WithRole.
 */
package systems.solririx.shared.annotations.security;

import systems.solririx.shared.config.WebContext;

/** Never skips the role check. */
public class NoCondition implements PermissionCheck {
    @Override
    public boolean checkIgnorePermission(Object[] args, Object target, WebContext.LocalWebContext ctx) {
        // Ignores the arguments, target and context; false keeps the role check on.
        return false;
    }
}
