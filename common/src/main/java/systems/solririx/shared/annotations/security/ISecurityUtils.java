package systems.solririx.shared.annotations.security;

import java.lang.reflect.Method;

import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.util.ReflectionUtils;

import systems.solririx.shared.utils.security.AbstractAuthorizationProvider;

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

    /**
     * The login of the current user, read from the token that the implementation's get() returns
     * (its getLogin() when it is an AbstractAuthorizationProvider, else its userData.login); null
     * when there is no such method or token.
     */
    default String getLogin() {
        Method get = ReflectionUtils.findMethod(getClass(), "get");
        Object token = get == null ? null : ReflectionUtils.invokeMethod(get, this);
        if (token == null) return null;
        if (token instanceof AbstractAuthorizationProvider) return ((AbstractAuthorizationProvider) token).getLogin();
        return (String) PropertyAccessorFactory.forBeanPropertyAccess(token).getPropertyValue("userData.login");
    }
}
