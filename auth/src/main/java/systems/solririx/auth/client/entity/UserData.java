package systems.solririx.auth.client.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Transient;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.shared.postgres.model.BaseEntity;

/**
 * A user's profile; login is the login of its LoginPassword.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
public class UserData extends BaseEntity {
    @Column(unique = true)
    private String login;
    private String email;
    private String name;
    private String phone;
    private String imagePath;
    /** Language of the mails sent to the user; mail templates live under this folder name. */
    private String preferredLanguage = "en";
    private Boolean verified;
    private Boolean blocked = Boolean.FALSE;
    private Date lastUpdate = new Date();
    /** Set when the profile is deleted (ProfilePageService marks instead of removing). */
    private Boolean hiddenBySystem;
    /** Names of the user's running purchases; carried in tokens, not stored. */
    @Transient
    private List<String> purchases;

    /** A user written without a language gets "en" (the default of the user settings). */
    @PrePersist
    @PreUpdate
    void defaultLanguage() {
        if (preferredLanguage == null) preferredLanguage = "en";
    }
}
