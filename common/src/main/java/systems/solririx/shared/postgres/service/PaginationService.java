package systems.solririx.shared.postgres.service;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.postgres.repository.PaginationRepository;

/**
 * The service base of the postgres generation: {@link systems.solririx.shared.service.PaginationService}
 * with the repository typed as the postgres PaginationRepository.
 */
public class PaginationService<T extends BaseEntity> extends systems.solririx.shared.service.PaginationService<T> {

    public PaginationService(WebContext context) {
        super(context);
    }

    @Override
    public PaginationRepository<T> getRepository() {
        return (PaginationRepository<T>) super.getRepository();
    }
}
