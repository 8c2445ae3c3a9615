/*
 * Two role-check modes: every listed role, or just one.
 */
package systems.solririx.usb.auth.client.utils;

public enum RoleValidationType {
    ALL,ONE
}
