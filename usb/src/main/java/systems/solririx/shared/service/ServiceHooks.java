package systems.solririx.shared.service;

/**
 * Hooks of {@link AbstractService} that differ between the programs. usb's services assign owners
 * themselves (AddEditAssignableFormService), so the owner hook of the save does nothing here.
 */
public interface ServiceHooks<T> {
    default void assignOwner(T item, T original) {
    }
}
