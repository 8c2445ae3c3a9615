/*
 * Gives every JPA entity subclass a Long primary key that the database fills through an identity
 * column on insert, exposed through IDHolder's getId.
 */
package systems.solririx.shared.entity;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/** Base of the JPA entities: a generated Long id. */
@MappedSuperclass
public abstract class BaseEntity implements IDHolder, Serializable {

    /**
     * Until the insert runs, a new entity's id stays null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
