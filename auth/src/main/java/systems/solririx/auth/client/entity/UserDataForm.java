package systems.solririx.auth.client.entity;

import java.util.Date;

import lombok.Data;

import systems.solririx.shared.postgres.form.DefaultForm;

/**
 * The editable profile of a user, with the same property names as UserData.
 */
@Data
public class UserDataForm implements DefaultForm {
    private Long id;
    private String login;
    private String email;
    private String name;
    private String phone;
    private String imagePath;
    private String preferredLanguage;
    private Date lastUpdate;
    private Boolean hiddenBySystem;
}
