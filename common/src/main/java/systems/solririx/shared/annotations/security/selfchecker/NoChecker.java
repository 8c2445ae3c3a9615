package systems.solririx.shared.annotations.security.selfchecker;

import systems.solririx.shared.config.WebContext;

/** The "no checker" default of {@code @Id}: lets everything pass. */
public class NoChecker extends AbstractSelfChecker<Object, Object> {
    @Override
    public void check(Object token, Object entity, WebContext.LocalWebContext context) {
    }
}
