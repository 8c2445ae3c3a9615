package systems.solririx.shared.entity;

/** Anything with a Long id: entities and forms. */
public interface IDHolder {
    Long getId();
}
