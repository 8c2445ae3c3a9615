package systems.solririx.shared.postgres.form;

import systems.solririx.shared.entity.IDHolder;

/**
 * A form that edits one entity; a null id means a new entity.
 */
public interface DefaultForm extends IDHolder {
    @Override
    Long getId();
}
