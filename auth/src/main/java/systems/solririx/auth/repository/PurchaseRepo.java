/*
 * Repository for purchase entities that adds lookups by user and shop, and by due value, on top of
 * the shared pagination repository.
 */
package systems.solririx.auth.repository;

import java.util.List;
import java.util.Optional;

import systems.solririx.auth.entity.Purchase;
import systems.solririx.shared.repository.PaginationRepository;

public interface PurchaseRepo extends PaginationRepository<Purchase> {
    Optional<Purchase> findFirstByUserDataIdAndPurchaseShopId(Long userDataId, Long shopId);
    /**
     * Returns every purchase of the user whose due is strictly greater than the given date.
     */
    List<Purchase> findAllByDueGreaterThanAndUserDataId(Long date, Long userDataId);
}
