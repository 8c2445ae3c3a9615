package systems.solririx.auth.form;

import lombok.Data;

import systems.solririx.shared.postgres.form.DefaultForm;

/**
 * An invitation of an e-mail address into the current scope.
 */
@Data
public class InvitationForm implements DefaultForm {
    private Long id;
    private String email;
}
