package systems.solririx.shared.controller.items.magic;

import systems.solririx.shared.annotations.security.PermissionCheck;
import systems.solririx.shared.config.WebContext;

/** Lets every call skip the role check: for handlers open to all. */
public class AllowAllCondition implements PermissionCheck {
    @Override
    public boolean checkIgnorePermission(Object[] args, Object target, WebContext.LocalWebContext ctx) {
        return true;
    }
}
