package systems.solririx.shared.service;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.entity.BaseEntity;

/**
 * Service base whose repository is the bean named by the subclass's
 * {@link systems.solririx.shared.annotations.DataRetrieverDescription#repo()}; the life cycle,
 * filters and searches are those of {@link AbstractPaginationService}.
 */
public class PaginationService<T extends BaseEntity> extends AbstractPaginationService<T, Long> {

    public PaginationService(WebContext context) {
        super(context);
    }

    /** The item, or the given exception when there is none. */
    public T findById(Long id, RuntimeException whenMissing) {
        return findById(id).orElseThrow(() -> whenMissing);
    }
}
