package systems.solririx.auth.form;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

import systems.solririx.auth.validators.EmailValidator;
import systems.solririx.auth.validators.ScopeBasedPasswordValidator;
import systems.solririx.shared.annotations.Validation;
import systems.solririx.shared.postgres.form.DefaultForm;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.validation.ValueNotEmptyValidator;

/**
 * A sign-up: email is the login (for phone sign-ups, the phone number).
 */
@Data
public class RegistrationForm implements DefaultForm {
    private Long id;
    @Validation({ValueNotEmptyValidator.class, EmailValidator.class})
    private String email;
    @Validation(ValueNotEmptyValidator.class)
    private String name;
    /** Checked against the scope's password rules (and the repetition, when sent). */
    @Validation(ScopeBasedPasswordValidator.class)
    private String password;
    private String repeatPassword;
    /** The scope signed up to, set by the server from the request. */
    @JsonIgnore
    private ScopeModel scope;
}
