package systems.solririx.shared.annotations.security;

import systems.solririx.shared.config.WebContext;

/**
 * Decides whether the role check of a call may be skipped. Implementations need a public
 * no-argument constructor.
 */
public interface PermissionCheck {
    boolean checkIgnorePermission(Object[] args, Object target, WebContext.LocalWebContext ctx);
}
