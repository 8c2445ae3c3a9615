package systems.solririx.auth.form;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

import systems.solririx.shared.postgres.form.DefaultForm;
import systems.solririx.shared.scopes.model.ScopeModel;

/**
 * A sign-up: email is the login (for phone sign-ups, the phone number).
 */
@Data
public class RegistrationForm implements DefaultForm {
    private Long id;
    private String email;
    private String name;
    private String password;
    private String repeatPassword;
    /** The scope signed up to, set by the server from the request. */
    @JsonIgnore
    private ScopeModel scope;
}
