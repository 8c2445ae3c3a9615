package systems.solririx.usb.auth.entity;

import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.usb.auth.role_validator.entity.UserAssignableEntity;

/** A subscription on offer in the shop: price, and how many days a purchase of it lasts. */
@Data
@Entity
@EqualsAndHashCode(callSuper = true)
public class Subscription extends UserAssignableEntity {
    private String name;

    private String description;

    private Long price;

    private Integer durationInDays;

    private Boolean active;

    private Boolean allowMultiplePurchases;
}
