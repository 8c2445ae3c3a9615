/*
 * A JPA entity extending BaseEntity; Lombok's generated equals and hashCode also take in the
 * superclass fields.
 */
package systems.solririx.auth.entity;

import jakarta.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.shared.postgres.model.BaseEntity;

/**
 * Something on sale for a number of days.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
public class Subscription extends BaseEntity {
    private String name;
    private String description;
    private Long price;
    private Integer durationInDays;
    /**
     * New instances start active and without multiple purchases; both fields are boxed, so a
     * loaded row may still hold null.
     */
    private Boolean active = Boolean.TRUE;
    private Boolean allowMultiplePurchases = Boolean.FALSE;
}
