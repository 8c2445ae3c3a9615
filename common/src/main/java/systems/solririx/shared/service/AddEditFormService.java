package systems.solririx.shared.service;

import systems.solririx.shared.entity.BaseEntity;

/** A service that stores the items of the add and edit pages. */
public interface AddEditFormService<T extends BaseEntity> extends AbstractService<T> {

    /** Stores an edited item as it is, a new one after preAdd. */
    @Override
    default T save(T object, boolean edit) {
        return getRepository().save(edit ? object : preAdd(object));
    }
}
