/*
 * JPA entity for a user-assigned purchase that defaults its date to the moment of construction and
 * its type to the subscription code 1; the linked Subscription is transient and not stored.
 */
package systems.solririx.usb.auth.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Transient;

import lombok.Data;

import systems.solririx.usb.auth.role_validator.entity.UserAssignableEntity;

@Data
@Entity
public class Purchase  extends UserAssignableEntity {
    public static int PURCHASE_TYPE_SUBSCRIPTION = 1;

    private Boolean active;

    private Date date = new Date();

    private int type = PURCHASE_TYPE_SUBSCRIPTION;

    private Date payed;

    private Long purchaseShopId;

    private Long purchasePrice;

    @Transient
    private Subscription subscription;

    private Long due;

}
