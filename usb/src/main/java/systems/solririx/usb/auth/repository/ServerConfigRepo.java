/*
 * Lookups over server configs by numeric type and active flag; the IdNot variant checks for
 * another active config of that type while excluding one id.
 */
package systems.solririx.usb.auth.repository;

import java.util.Optional;

import systems.solririx.shared.repository.PaginationRepository;
import systems.solririx.usb.auth.entity.ServerConfig;

public interface ServerConfigRepo extends PaginationRepository<ServerConfig> {
    boolean existsByTypeAndActiveIsTrueAndIdNot(Long type, Long id);

    boolean existsByTypeAndActiveIsTrue(Long type);

    Optional<ServerConfig> findFirstByActiveIsTrueAndType(Long type);
}
