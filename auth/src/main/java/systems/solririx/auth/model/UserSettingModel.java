/*
 * JPA entity named "setting" that stores one user's preferred language and time zone, extending
 * the shared user-assignable base entity.
 */
package systems.solririx.auth.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.TimeZone;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import systems.solririx.shared.model.UserAssignableEntity;

/**
 * Lombok supplies the accessors and both constructors; JPA needs the no-args one.
 */
@Data
@Entity(name = "setting")
@AllArgsConstructor
@NoArgsConstructor
public class UserSettingModel extends UserAssignableEntity {

    @Column(name = "language")
    private String language;

    @Column(name = "time_zone")
    private TimeZone timeZone;

}
