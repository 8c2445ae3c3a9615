/*
 * Records the current user's purchases of subscriptions. buy loads the Subscription, then
 * checkPurchase rejects an inactive item, or a repeat buy when multiple purchases are not allowed,
 * and pay builds an active, already-paid Purchase whose due time is now plus the subscription's
 * duration. findMy lists the caller's purchases and attaches each one's Subscription. The save and
 * the repeat-buy lookup go through the container's instance of this service rather than through
 * this.
 */
package systems.solririx.auth.service;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

import systems.solririx.auth.entity.Purchase;
import systems.solririx.auth.entity.Subscription;
import systems.solririx.auth.exception.PurchaseException;
import systems.solririx.auth.form.PurchaseForm;
import systems.solririx.auth.repository.PurchaseRepo;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.repository.QueryCase;
import systems.solririx.shared.service.PaginationService;

@DataRetrieverDescription(
        form = PurchaseForm.class,
        model = Purchase.class,
        repo = PurchaseRepo.class
)
@Service
public class PurchaseService extends PaginationService<Purchase> {
    public PurchaseService(WebContext holder) {
        super(holder);
    }

    @Override
    public PurchaseRepo getRepository() {
        return (PurchaseRepo) super.getRepository();
    }

    /**
     * Checks if the shop item has bought previously
     *
     * @param userId userId
     * @param shopId purchaseShopId of the previous purchase
     * @return Found purchase entity
     */
    public Purchase findAlreadyRegisteredSubscription(Long userId, Long shopId) {
        // Returns null rather than an empty Optional when no earlier purchase matches, and
        // checkPurchase tests for that null.
        return getRepository().findFirstByUserDataIdAndPurchaseShopId(userId, shopId).orElse(null);
    }

    public Purchase buy(Long id) {
        // A missing subscription gives ItemNotFoundException carrying the requested id.
        Subscription item = getBean(SubscriptionService.class).findById(id).orElseThrow(() -> new ItemNotFoundException(id));
        checkPurchase(item);
        return pay(item);
    }

    private Purchase pay(Subscription item) {
        Purchase purchase = new Purchase();
        purchase.setPurchasePrice(item.getPrice());
        // purchaseShopId keeps the subscription id; the repeat-buy check and findMy use it to link
        // back to the Subscription.
        purchase.setPurchaseShopId(item.getId());
        purchase.setDate(new Date());
        purchase.setPayed(new Date());
        purchase.setActive(true);
        purchase.setUserDataId(getUtils().getUserDataId());
        purchase.setDue(calculateDue(item));
        // Saved through the bean fetched from the context rather than through a direct call on
        // this.
        return getBean(PurchaseService.class).save(purchase);
    }

    private Long calculateDue(Subscription item) {
        long duration = item.getDurationInDays();
        //convert days in milliseconds
        duration = duration * 24 * 60 * 60 * 1000;
        return System.currentTimeMillis() + duration;
    }

    /**
     * Checks if item of the shop available and not bought previously by the user.
     *
     * @param item shop item
     * @throws PurchaseException purchase exception that describe incorrect case
     */
    public void checkPurchase(Subscription item) {
        if (!item.getActive()) {
            throw new PurchaseException("Purchase is not active any more");
        }
        if (getBean(PurchaseService.class).findAlreadyRegisteredSubscription(getContext().getCurrentUser(), item.getId()) != null) {
            // A previous purchase is only an error when the subscription does not allow multiple
            // purchases.
            if (!item.getAllowMultiplePurchases()) {
                throw new PurchaseException("Item has already been sold for this user");
            }
        }
    }

    public List<Purchase> findMy() {
        List<Purchase> res = getRepository().findAll(
                QueryCase.equalsOf("userDataId", getCurrentUser()).specification()
        );
        var service = getBean(SubscriptionService.class);
        // One subscription lookup per purchase; when a subscription is no longer found, the field
        // is left null and the purchase is still returned.
        res.forEach(x -> x.setSubscription(service.findById(x.getPurchaseShopId()).orElse(null)));
        return res;
    }
}
