package systems.solririx.shared.postgres.controller;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.forms.Serviceable;
import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.service.PaginationService;

/**
 * What the REST item controllers of the postgres generation share: the service of their
 * {@code @WebFormsSupport}, typed. Their paths are those of systems.solririx.shared.controller.items:
 * GET {path}/list, GET {path}/form, POST {path}/data, POST {path}/add, PUT {path}/edit,
 * DELETE {path}/delete/{id}, DELETE {path}/delete.
 */
public interface ServiceController<T extends BaseEntity> extends Serviceable {

    WebContext.LocalWebContext getContext();

    @Override
    @SuppressWarnings("unchecked")
    default PaginationService<T> getService() {
        return (PaginationService<T>) Serviceable.super.getService();
    }
}
