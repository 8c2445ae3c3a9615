package systems.solririx.shared.postgres.model;

import jakarta.persistence.MappedSuperclass;

import systems.solririx.shared.model.UserAssignableEntity;

/**
 * A user-owned entity whose owner is a Long UserData id.
 */
@MappedSuperclass
public abstract class LongAssignableEntity extends UserAssignableEntity {
}
