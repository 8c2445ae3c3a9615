/*
 * Sells subscriptions. buy loads the Subscription, checkPurchase rejects inactive items and repeat
 * buys of single-purchase items, and pay stores a Purchase for the current user with a due time in
 * epoch milliseconds. findMy lists the current user's purchases with their subscriptions attached.
 * Its own save and lookups are reached through getBean(PurchaseService.class), the Spring bean.
 */
package systems.solririx.usb.auth.service;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.repository.QueryCase;
import systems.solririx.shared.service.PaginationService;
import systems.solririx.usb.auth.entity.Purchase;
import systems.solririx.usb.auth.entity.PurchaseForm;
import systems.solririx.usb.auth.entity.Subscription;
import systems.solririx.usb.auth.exception.PurchaseException;
import systems.solririx.usb.auth.repository.PurchaseRepo;

@DataRetrieverDescription(
        form = PurchaseForm.class,
        model = Purchase.class,
        repo= PurchaseRepo.class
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
     * Returns null, not an empty Optional, when the user has no purchase of that shop item.
     */
    public Purchase findAlreadyRegisteredSubscription(Long userId, Long shopId) {
        return getRepository().findFirstByUserDataIdAndPurchaseShopId(userId, shopId).orElse(null);
    }

    public Purchase buy(Long id) {
        try {
            // A missing subscription id throws ItemNotFoundException before any check runs.
            Subscription item = getBean(SubscriptionService.class).findById(id).orElseThrow(() -> new ItemNotFoundException(id));
            checkPurchase(item);
            return pay(item);
        }catch (Throwable e) {
            throw e;
        }
    }

    private Purchase pay(Subscription item) {
        Purchase purchase = new Purchase();
        purchase.setPurchasePrice(item.getPrice());
        purchase.setPurchaseShopId(item.getId());
        purchase.setDate(new Date());
        purchase.setPayed(new Date());
        purchase.setActive(true);
        purchase.setUserDataId(getUtils().getUserDataId());
        purchase.setDue(calculateDue(item));
        return getBean(PurchaseService.class).save(purchase);
    }

    /**
     * duration is a long, so the multiplication runs in long arithmetic; for example, 30 days
     * gives 30*24*60*60*1000 = 2,592,000,000 ms added to now. TokenProvider counts a purchase
     * while this due is after the current time.
     */
    private Long calculateDue(Subscription item) {
        long duration = item.getDurationInDays();
//    Convert days to ms, then add them to the current time to get the end time
        duration = duration*24*60*60*1000;
        return System.currentTimeMillis()+duration;
    }

    public void checkPurchase(Subscription item) {
        if(!item.getActive()) {
            throw new PurchaseException("Purchase is not active any more");
        }
        // A repeat buy is allowed only when allowMultiplePurchases is true; any earlier purchase
        // of the item by the current user counts, whether or not it has expired.
        if(getBean(PurchaseService.class).findAlreadyRegisteredSubscription(getContext().getCurrentUser(), item.getId())!=null && !item.getAllowMultiplePurchases()) {
            throw new PurchaseException("Item has already been sold for this user");
        }
    }

    public List<Purchase> findMy() {
        List<Purchase> res = getRepository().findAll(QueryCase.equalsOf("userDataId", getCurrentUser()).specification());
        SubscriptionService service = getBean(SubscriptionService.class);
        // A purchase whose subscription is no longer found gets a null subscription and stays in
        // the list.
        res.forEach(x->x.setSubscription(service.findById(x.getPurchaseShopId()).orElse(null)));
        return res;
    }
}
