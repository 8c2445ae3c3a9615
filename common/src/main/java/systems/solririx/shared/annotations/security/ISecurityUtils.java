package systems.solririx.shared.annotations.security;

/**
 * Access to the user of the current request.
 *
 * @param <ID> type of the user data id
 */
public interface ISecurityUtils<ID> {
    boolean isAdmin();

    boolean hasRole(String role);

    /** The id of the current user's data; throws when nobody is logged in. */
    ID getUserDataId();

    /** Throws AccessDeniedException unless the item belongs to the current user or it is an admin. */
    void isMy(Object item);
}
