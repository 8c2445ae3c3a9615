package systems.solririx.shared.postgres.model;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;

import lombok.Data;

import systems.solririx.shared.entity.IDHolder;

/**
 * Root of every entity of the auth program: a generated Long id.
 */
@Data
@MappedSuperclass
public abstract class BaseEntity implements IDHolder, Serializable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}
