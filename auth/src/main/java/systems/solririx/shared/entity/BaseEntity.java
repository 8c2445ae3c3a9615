package systems.solririx.shared.entity;

import java.io.Serializable;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import lombok.Data;

/**
 * Base of the JPA entities (jakarta flavour): a generated Long id; equal when the ids are. The
 * auth entities reach it through systems.solririx.shared.postgres.model.BaseEntity.
 */
@Data
@MappedSuperclass
public abstract class BaseEntity implements IDHolder, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}
