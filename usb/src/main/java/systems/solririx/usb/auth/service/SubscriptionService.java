/*
 * Spring service for Subscription records that inherits pagination and add/edit saving from the
 * shared base types. The DataRetrieverDescription annotation links it to the Subscription model,
 * the SubscriptionForm and the SubscriptionRepo. @Primary makes Spring pick this bean when several
 * beans match an injection point.
 */
package systems.solririx.usb.auth.service;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.service.AddEditFormService;
import systems.solririx.shared.service.PaginationService;
import systems.solririx.usb.auth.entity.Subscription;
import systems.solririx.usb.auth.entity.SubscriptionForm;
import systems.solririx.usb.auth.repository.SubscriptionRepo;

@Service
@DataRetrieverDescription(
        model = Subscription.class,
        form = SubscriptionForm.class,
        repo = SubscriptionRepo.class)
@Primary
public class SubscriptionService extends PaginationService<Subscription> implements AddEditFormService<Subscription> {

    public SubscriptionService(WebContext context) {
        super(context);
    }

    public Object findMy() {
        return null;
    }
}
