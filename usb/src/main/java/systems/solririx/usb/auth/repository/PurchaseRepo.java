package systems.solririx.usb.auth.repository;

import java.util.List;
import java.util.Optional;

import systems.solririx.shared.repository.PaginationRepository;
import systems.solririx.usb.auth.entity.Purchase;

public interface PurchaseRepo extends PaginationRepository<Purchase> {
    /**
     * The second argument is matched against purchaseShopId.
     */
    Optional<Purchase> findFirstByUserDataIdAndPurchaseShopId(Long id, Long type);

    /**
     * due is compared as a Long; TokenProvider passes epoch milliseconds here.
     */
    List<Purchase> findAllByDueGreaterThanAndUserDataId(Long due, Long usrId);
}
