/*
 * Deletes expired temporary accounts every day at 06:00 (seconds 0, minutes 0, hour 6) in batches
 * whose size is read from the page.limit setting.
 */
package systems.solririx.auth.cron;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import systems.solririx.auth.model.TempAccount;
import systems.solririx.auth.repository.TempAccountRepo;
import systems.solririx.auth.service.TempAccountService;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.utils.ApplicationContext;

@Component
public class Cron extends ApplicationContext {
    private static final Logger log = LoggerFactory.getLogger(Cron.class);

    public Cron(WebContext context) {
        super(context);
    }

    @Scheduled(cron = "0 0 6 * * *")
    public void cleanTempAccounts() {
        int pageLimit = getPageLimit();
        TempAccountRepo repo = getBean(TempAccountRepo.class);
        boolean hasNextPage = true;
        // always reads the first page, since the previous one has been deleted
        while (hasNextPage) {
            Page<TempAccount> expiredAccounts = getBean(TempAccountService.class).getExpiredAccounts(pageLimit, 0);
            repo.deleteAll(expiredAccounts.getContent());
            // The loop ends once the expired-account query reports zero pages. For example, 250
            // expired accounts with a limit of 100 are deleted as 100, 100 and 50, and the fourth
            // query finds none.
            hasNextPage = expiredAccounts.getTotalPages() > 0;
        }
    }

    private int getPageLimit() {
        // The value 100 is passed as the fallback for page.limit.
        return getContext().getEnv("page.limit", 100);
    }


}
