package systems.solririx.auth.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.shared.model.UserAssignableEntity;
import systems.solririx.shared.scopes.model.ScopeModel;

/**
 * A JWT handed out to a user: valid while active and before due.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
public class ActiveToken extends UserAssignableEntity {
    @Column(columnDefinition = "TEXT")
    private String token;
    private Boolean active;
    private Date due;
    private Date closed;
    /** How the user logged in: DEFAULT, VIRTUAL, LDAP. */
    private String type;
    @ManyToOne
    private ScopeModel scope;
    @ManyToOne
    private RefreshToken refreshToken;
}
