package systems.solririx.shared.service;

/**
 * Hooks of {@link AbstractService} that differ between the programs. In auth a service may assign
 * the owner of what it saves (UserAssignableService overrides assignUser); the save of
 * AbstractPaginationService calls assignOwner with the stored original (null for a new item).
 */
public interface ServiceHooks<T> {
    default void assignUser(T item) {
    }

    default void assignUser(T item, T original) {
    }

    default void assignOwner(T item, T original) {
        if (original == null) {
            assignUser(item);
        } else {
            assignUser(item, original);
        }
    }
}
