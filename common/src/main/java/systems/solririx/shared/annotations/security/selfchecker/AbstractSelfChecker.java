package systems.solririx.shared.annotations.security.selfchecker;

import systems.solririx.shared.config.WebContext;

/**
 * Ownership check named by {@code @Id(checker = ..)}: throws when the user behind the token may
 * not touch the entity. Subclasses need a public no-argument constructor.
 *
 * @param <T> token type
 * @param <E> entity type
 */
public abstract class AbstractSelfChecker<T, E> {

    public abstract void check(T token, E entity, WebContext.LocalWebContext context) throws Exception;

    public void check(T token, E entity) throws Exception {
        check(token, entity, null);
    }
}
