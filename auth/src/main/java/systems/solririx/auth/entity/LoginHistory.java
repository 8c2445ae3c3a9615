/*
 * JPA entity recording one login event for its owning user: when it happened, the issued access
 * and refresh tokens, the authorization type and the login string.
 */
package systems.solririx.auth.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.Date;

import lombok.Data;
import org.hibernate.annotations.CreationTimestamp;

import systems.solririx.shared.model.UserAssignableEntity;
import systems.solririx.shared.utils.bean_copier.DataTransformer;
import systems.solririx.shared.utils.bean_copier.DateAndStringConverter;

@Data
@Entity
public class LoginHistory extends UserAssignableEntity{
    /**
     * Starts as the construction time; Hibernate sets it on insert, and the converter maps it to
     * and from text with the time-then-date pattern.
     */
    @CreationTimestamp
    @DataTransformer(transFormWith = DateAndStringConverter.class, params = {"HH:mm:ss dd.MM.yyyy"})
    private Date loginTime = new Date();
    /**
     * TEXT columns let tokens exceed JPA's default 255-character string column.
     */
    @Column(name = "token", columnDefinition="TEXT")
    private String token;
    @Column(columnDefinition = "TEXT")
    private String refreshToken;
    private String authorizationType;
    String login;

    public String asValue() {
        return login;
    }
}
