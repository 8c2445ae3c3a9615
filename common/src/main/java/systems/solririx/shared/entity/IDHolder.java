package systems.solririx.shared.entity;

import java.io.Serializable;

/**
 * Anything that carries a database id: entities and the forms that edit them.
 */
public interface IDHolder {
    Serializable getId();
}
