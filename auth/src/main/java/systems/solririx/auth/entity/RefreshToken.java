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
 * A refresh token of a scope; also the body of the refresh request, which reads refreshToken only.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
public class RefreshToken extends UserAssignableEntity {
    @Column(columnDefinition = "TEXT")
    private String refreshToken;
    private Date due;
    private Boolean active;
    private Date closed;
    private String type;
    @ManyToOne
    private ScopeModel scope;
}
