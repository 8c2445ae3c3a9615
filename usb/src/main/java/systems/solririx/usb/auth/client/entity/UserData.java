package systems.solririx.usb.auth.client.entity;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.shared.entity.BaseEntity;

/**
 * The user: profile data under the same login as its LoginPassword. A null blocked means not
 * blocked. purchases only carries the token's subscription names and is not stored.
 */
@Data
@Entity
@EqualsAndHashCode(callSuper = false)
public class UserData extends BaseEntity {

    @Column(unique = true)
    private String login;

    private String email;

    private String name;

    private String phone;

    private Boolean blocked;

    private String imagePath;

    @Transient
    private List<String> purchases;
}
