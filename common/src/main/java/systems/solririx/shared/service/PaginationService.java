package systems.solririx.shared.service;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.annotations.security.ISecurityUtils;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.repository.PaginationRepository;
import systems.solririx.shared.utils.ApplicationContext;

/**
 * Service base whose repository is the bean named by the subclass's
 * {@link DataRetrieverDescription#repo()}.
 */
public class PaginationService<T extends BaseEntity> extends ApplicationContext implements AbstractService<T> {

    public PaginationService(WebContext context) {
        super(context);
    }

    public DataRetrieverDescription getDescription() {
        DataRetrieverDescription description = AnnotationUtils.findAnnotation(
                ClassUtils.getUserClass(getClass()), DataRetrieverDescription.class);
        if (description == null) {
            throw new IllegalStateException(getClass().getName() + " has no @DataRetrieverDescription");
        }
        return description;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PaginationRepository<T> getRepository() {
        return (PaginationRepository<T>) getBean(getDescription().repo());
    }

    /** The item, or the given exception when there is none. */
    public T findById(Long id, RuntimeException whenMissing) {
        return findById(id).orElseThrow(() -> whenMissing);
    }

    @SuppressWarnings("unchecked")
    public ISecurityUtils<Long> getUtils() {
        return getBean(ISecurityUtils.class);
    }
}
