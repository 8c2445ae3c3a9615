package systems.solririx.auth.role_validator.entity;

import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.exception.TokenExpiredException;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.utils.OrEmpty;
import systems.solririx.shared.utils.security.AbstractAuthorizationProvider;

/**
 * Used to store token and other user related data
 */
@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public class UserTokenDTO implements AbstractAuthorizationProvider, Serializable {
    private UserData userData;

    private static final UserData NULL = new UserData();
    private String token;
    private Long due;
    private String scope;
    private List<String> roleList;


    public void setDue(Date due){
        this.due = due.getTime();
    }

    /**
     * Used to convert role values from their map representation to String representation
     * @param values map representation of the roles
     */
    public void setRoleList(List<?> values) {
        if(roleList ==null && values!=null)
            roleList = new ArrayList<>(values.size());
        if(values==null)
            return;
        // Entries are appended to any existing list rather than replacing it, and a map without a
        // "role" key yields "1", so [{role=ADMIN}, {}] adds "ADMIN" and "1". Plain role names (as
        // auth's own logins answer) are taken as they are.
        for (Object string : values) {
            roleList.add(String.valueOf(string instanceof Map ? ((Map<?, Object>) string).getOrDefault("role", 1L) : string));
        }
    }

    @Transient
    public void setRoleListFromGD(List<String> values){
        if(roleList==null)
            roleList = new ArrayList<>(values.size());

        for (String string : values) {
            roleList.add(string);
        }
    }

    @Override
    public boolean validate(WebContext.LocalWebContext context) throws TokenExpiredException {

        // Due is compared in epoch milliseconds, so the token stays valid up to and including its
        // due instant; a missing due counts as expired.
        if(getDue()!=null && getDue()>=(new Date()).getTime())
            return true;
        else throw new TokenExpiredException(token);
    }

    public void setRoles(List<String> roles){
        this.roleList = roles;
    }

    @Override
    public String getLogin() {
        return userData.getLogin();
    }

    @Override
    public String getPassword() {
        return "HIDDEN";
    }

    @Override
    public Long getUserId() {
        // Without user data the id is read from the shared empty NULL instance rather than
        // dereferencing null.
        return OrEmpty.valueOrDef(getUserData(), NULL).getId();
    }
}
