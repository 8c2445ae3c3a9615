/*
 * User role entity that also serves as a Spring Security authority: getAuthority returns the role
 * name, so a list of these can be handed to security code directly. Each row ties a role name to
 * an owning user through the inherited userDataId.
 */
package systems.solririx.usb.auth.role_validator.entity;

import javax.persistence.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import org.springframework.security.core.GrantedAuthority;

@Data
@Entity(name = "user_role")
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
public class UserRole extends UserAssignableEntity implements GrantedAuthority {
    public static final String ROLE_USER = "ROLE_USER";
    public static final String ROLE_ADMIN = "ROLE_ADMIN";
    public static final String ROLE_SIGNED = "ROLE_ANY";

    private String role;

    private Boolean autoApply;

    public Boolean autoApplyOnVirtualUser;


    /**
     * Returns the bare role name, so an unset role gives a null authority.
     */
    @Override
    public String getAuthority() {
        return role;
    }

    public String getRole() {
        return role;
    }

    public Boolean getAutoApply() {
        return autoApply;
    }

    public Boolean getAutoApplyOnVirtualUser() {
        return autoApplyOnVirtualUser;
    }

    public void setRole(final String role) {
        this.role = role;
    }

    public void setAutoApply(final Boolean autoApply) {
        this.autoApply = autoApply;
    }

    public void setAutoApplyOnVirtualUser(final Boolean autoApplyOnVirtualUser) {
        this.autoApplyOnVirtualUser = autoApplyOnVirtualUser;
    }
}
