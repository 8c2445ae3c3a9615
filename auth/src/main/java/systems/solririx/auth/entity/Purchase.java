/*
 * JPA entity for a user's purchase that defaults to the subscription type and a creation-time
 * date; the linked subscription is transient, so it is neither stored nor loaded with the row.
 */
package systems.solririx.auth.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import java.util.Date;

import lombok.Data;
import systems.solririx.shared.model.UserAssignableEntity;

@Entity
@Data
public class Purchase extends UserAssignableEntity {
    public static int PURCHASE_TYPE_SUBSCRIPTION = 1;
    private Boolean active;
    private Date date = new Date();
    /**
     * Copies the static code, 1, when each instance is built.
     */
    private int type = PURCHASE_TYPE_SUBSCRIPTION;
    private Date payed;
    private Long purchaseShopId;
    private Long purchasePrice;
    @Transient
    private Subscription subscription;
    private Long due;
}
