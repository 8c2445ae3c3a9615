/*
 * Authenticated session object holding a user, a token string, its due time and roles; it
 * implements Spring Security's Authentication so it can stand for the signed-in user. Roles arrive
 * either as maps through setRoleList or as plain names through setRoleListFromGD, and both append
 * UserRole objects. validate checks only the due time, and isAuthenticated always returns true.
 */
package systems.solririx.usb.auth.role_validator.entity;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.security.core.Authentication;

import systems.solririx.shared.config.WebContext;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.exception.TokenExpiredException;

/**
 DTO, not used for database interaction
 */
@Builder(toBuilder = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserTokenDTO implements Authentication, Serializable {
    private UserData userData;
    private String token;
    private Date due;
    private List<UserRole> roleList;

    /**
     * Appends to any existing list instead of replacing it, and creates a list only when values is
     * non-null. A missing id or role key defaults to 1: a map holding only role ROLE_USER gives id
     * 1, and an empty map gives role "1". A non-numeric id makes Long.valueOf throw.
     */
    public void setRoleList(List<LinkedHashMap<String, Object>> values) {
        if (roleList == null && values != null)
            roleList = new ArrayList<>(values.size());
        if (values == null)
            return;
        UserRole role;
        for (LinkedHashMap<String, Object> row : values) {
            role = new UserRole();
            role.setId(Long.valueOf(String.valueOf(row.getOrDefault("id", 1L))));
            role.setRole(String.valueOf(row.getOrDefault("role", 1L)));
            roleList.add(role);
        }
    }

    @Transient
    public void setRoleListFromGD(List<String> values) {
        if (roleList == null)
            roleList = new ArrayList<>(values.size());
        UserRole role;
        for (String r : values) {
            role = new UserRole();
            role.setRole(r);
            roleList.add(role);
        }
    }

    /**
     * Throws TokenExpiredException once due is earlier than now; a due equal to the current
     * millisecond still passes.
     */
    public boolean validate(WebContext.LocalWebContext context) throws TokenExpiredException {
        if (getDue().getTime() < new Date().getTime())
            throw new TokenExpiredException(token);
        return true;
    }

    @Override
    public Collection<UserRole> getAuthorities() {
        return getRoleList();
    }

    @Override
    public Object getCredentials() {
        return userData.getLogin();
    }

    @Override
    public Object getDetails() {
        return userData;
    }

    /**
     * The principal is a lambda whose name is read from userData each time it is asked for.
     */
    @Override
    public Object getPrincipal() {
        return (Principal) () -> userData.getName();
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
    }

    /**
     * Reads through userData, so userData must be set first; createToken depends on this.
     */
    public Long getUserId() {
        return userData.getId();
    }

    public String getName() {
        return null;
    }

    /**
     * Replaces the list outright, unlike the two setRoleList variants, which append to it.
     */
    public void setRoles(List<UserRole> roles) {
        this.roleList = roles;
    }
}
