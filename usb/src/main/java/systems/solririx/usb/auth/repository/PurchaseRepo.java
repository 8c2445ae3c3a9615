/*
 * Lookups over purchases, either by user and shop item or by due time for one user.
 */
package systems.solririx.usb.auth.repository;

import java.util.List;
import java.util.Optional;

import systems.solririx.shared.repository.PaginationRepository;
import systems.solririx.usb.auth.entity.Purchase;

public interface PurchaseRepo extends PaginationRepository<Purchase> {
    Optional<Purchase> findFirstByUserDataIdAndPurchaseShopId(Long userDataId, Long purchaseShopId);

    /**
     * due is a Long here, and TokenProvider passes System.currentTimeMillis() to it, so it is
     * compared as epoch milliseconds.
     */
    List<Purchase> findAllByDueGreaterThanAndUserDataId(Long due, Long userDataId);
}
