package systems.solririx.auth.config;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.beans.BeanUtils;

import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.role_validator.entity.UserTokenDTO;

/**
 * The answer of a login, refresh or code request: the token (JWT), the refresh token, the due time
 * (epoch milliseconds), the scope name, the role names and the user; success is set for requests
 * that hand out no token. authorized tells that the token came from an authentication the caller
 * already had. Clients read the token as the program's UserTokenDTO through getDto().
 */
@Data
@NoArgsConstructor
public class AuthorizeResponse {
    private String token;
    private String refreshToken;
    private Long due;
    private String scope;
    private List<String> roles;
    private systems.solririx.shared.auth_client.form.UserData userData;
    private boolean success;
    private boolean authorized;

    public static AuthorizeResponse of(systems.solririx.shared.auth_client.form.UserTokenDTO dto, boolean authorized) {
        AuthorizeResponse response = new AuthorizeResponse();
        response.setToken(dto.getToken());
        response.setRefreshToken(dto.getRefreshToken());
        response.setDue(dto.getDue());
        response.setScope(dto.getScope());
        response.setRoles(dto.getRoleList());
        response.setUserData(dto.getUserData());
        response.setSuccess(true);
        response.setAuthorized(authorized);
        return response;
    }

    /** The token as the program's UserTokenDTO. */
    @JsonIgnore
    public UserTokenDTO getDto() {
        UserData user = null;
        if (userData != null) {
            user = new UserData();
            BeanUtils.copyProperties(userData, user);
        }
        return UserTokenDTO.builder().userData(user).token(token).due(due).scope(scope).roleList(roles).build();
    }
}
