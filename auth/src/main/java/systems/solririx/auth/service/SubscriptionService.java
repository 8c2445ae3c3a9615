/*
 * Serves Subscription entities through the shared PaginationService base, which is told the
 * entity, form and repository types by the DataRetrieverDescription annotation.
 */
package systems.solririx.auth.service;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

import systems.solririx.auth.entity.Subscription;
import systems.solririx.auth.form.SubscriptionForm;
import systems.solririx.auth.repository.SubscriptionRepo;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.service.PaginationService;

@Service
@DataRetrieverDescription(
        model = Subscription.class,
        form = SubscriptionForm.class,
        repo = SubscriptionRepo.class
)
@Primary
public class SubscriptionService extends PaginationService<Subscription> {
    /**
     * The WebContext goes straight to the base service; this class keeps no state of its own.
     */
    public SubscriptionService(WebContext context) {
        super(context);
    }

    public Object findMy() {
        return null;
    }
}
