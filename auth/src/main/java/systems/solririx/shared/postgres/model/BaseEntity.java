package systems.solririx.shared.postgres.model;

import jakarta.persistence.MappedSuperclass;

/**
 * Root of every entity of the auth program: the framework's BaseEntity (a generated Long id) under
 * the name of the postgres generation.
 */
@MappedSuperclass
public abstract class BaseEntity extends systems.solririx.shared.entity.BaseEntity {
}
