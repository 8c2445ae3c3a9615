/*
 * Two role-validation modes that callers can pick between: ALL and ONE.
 */
package systems.solririx.auth.client.utils;

public enum RoleValidationType {
    ALL, ONE
}
