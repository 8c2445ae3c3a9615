/*
 * Stores Subscription entities as a @Repository bean, with no queries of its own.
 */
package systems.solririx.auth.repository;

import org.springframework.stereotype.Repository;

import systems.solririx.auth.entity.Subscription;
import systems.solririx.shared.postgres.repository.PaginationRepository;

@Repository
public interface SubscriptionRepo extends PaginationRepository<Subscription> {
}
