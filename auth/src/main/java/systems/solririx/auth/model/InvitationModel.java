/*
 * Persists an invitation as a JPA entity named invitation, linking one inviter and one scope.
 * InvitationService fills inviter, scope, date and dateDue on add and sets accepted when the
 * invitation is taken up.
 */
package systems.solririx.auth.model;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.auth.client.entity.UserData;
import systems.solririx.shared.postgres.model.BaseEntity;
import systems.solririx.shared.scopes.model.ScopeModel;

/**
 * An invitation of an e-mail address into a scope, open until accepted or dateDue.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity(name = "invitation")
public class InvitationModel extends BaseEntity {
    /**
     * addUserToScope matches this against a profile login, so it must equal the invitee's login.
     */
    private String email;
    @ManyToOne
    private UserData inviter;
    @ManyToOne
    private ScopeModel scope;
    /**
     * New rows start unaccepted, and accept rejects any invitation already true here.
     */
    private Boolean accepted = Boolean.FALSE;
    private Date date;
    private Date dateDue;
}
