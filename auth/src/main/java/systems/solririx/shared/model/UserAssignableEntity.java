package systems.solririx.shared.model;

import jakarta.persistence.MappedSuperclass;

import lombok.Data;
import lombok.EqualsAndHashCode;

import systems.solririx.shared.postgres.model.BaseEntity;

/**
 * An entity that belongs to one user, the UserData id in userDataId.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@MappedSuperclass
public abstract class UserAssignableEntity extends BaseEntity {
    private Long userDataId;
}
