package systems.solririx.shared.entity;

/** A form of the page framework; a null id means the form adds a new item. */
public interface DefaultForm extends IDHolder {
}
