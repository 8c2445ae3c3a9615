package systems.solririx.shared.postgres.controller;

import systems.solririx.shared.entity.BaseEntity;

/**
 * REST: GET {path}/list, GET {path}/form, POST {path}/data, as
 * systems.solririx.shared.controller.items.ListItemController, with the service typed.
 */
public interface ListItemController<T extends BaseEntity, F>
        extends ItemsController<T, F>, systems.solririx.shared.controller.items.ListItemController<T, F> {
}
