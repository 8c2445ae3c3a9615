package systems.solririx.auth.form;

import java.util.TimeZone;

import lombok.Data;

import systems.solririx.shared.postgres.form.DefaultForm;

/**
 * A user's language and time zone.
 */
@Data
public class UserSettingForm implements DefaultForm {
    private Long id;
    private String language;
    private TimeZone timeZone;
}
