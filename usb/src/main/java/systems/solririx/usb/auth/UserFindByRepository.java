/*
 * Generic Spring Data repository base that adds a lookup of all records by the id of their linked
 * user data.
 */
package systems.solririx.usb.auth;

import java.util.List;

import org.springframework.data.repository.NoRepositoryBean;

import systems.solririx.shared.repository.PaginationRepository;

/**
 * Marked so Spring Data builds no instance of this generic interface itself, only of the concrete
 * interfaces that extend it.
 */
@NoRepositoryBean
public interface UserFindByRepository <T> extends PaginationRepository<T> {
    List<T> findByUserDataId(Long id);
}
