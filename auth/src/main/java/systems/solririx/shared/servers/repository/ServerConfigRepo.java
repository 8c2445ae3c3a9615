/*
 * Repository of ServerConfig rows; ServerConfigService returns it as its repository, looking it up
 * as a bean on each call.
 */
package systems.solririx.shared.servers.repository;

import org.springframework.stereotype.Repository;

import systems.solririx.shared.postgres.repository.PaginationRepository;
import systems.solririx.shared.servers.model.ServerConfig;

@Repository
public interface ServerConfigRepo extends PaginationRepository<ServerConfig> {
}
