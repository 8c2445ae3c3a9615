package systems.solririx.shared.postgres.controller;

import systems.solririx.shared.controller.items.Transformable;
import systems.solririx.shared.entity.BaseEntity;

/** A postgres item controller that answers forms (F) of its items (T). */
public interface ItemsController<T extends BaseEntity, F> extends ServiceController<T>, Transformable<T, F> {
}
