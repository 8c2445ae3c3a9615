/*
 * Stores five temporary accounts that expired one to five minutes ago and two that expire a day
 * from now. It then runs Cron.cleanTempAccounts directly and checks that no expired page remains,
 * that each expired id is gone and that each kept id still exists. It also checks that the method
 * is scheduled as a cron task.
 */
package systems.solririx.auth.cron;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

import systems.solririx.auth.AuthTestBase;
import systems.solririx.auth.model.TempAccount;
import systems.solririx.auth.repository.TempAccountRepo;
import systems.solririx.auth.service.TempAccountService;

/** The daily clean-up of expired temporary accounts (page.limit=2 in the test settings). */
class CronTest extends AuthTestBase {

    @Test
    void deletesEveryExpiredTempAccountPageByPageAndKeepsTheOthers() {
        TempAccountRepo repo = bean(TempAccountRepo.class);
        long minute = 60_000, now = System.currentTimeMillis();
        List<TempAccount> expired = IntStream.range(0, 5).mapToObj(i -> repo.save(account("cron-old-" + i, now - (i + 1) * minute))).toList();
        List<TempAccount> kept = IntStream.range(0, 2).mapToObj(i -> repo.save(account("cron-new-" + i, now + 24 * 60 * minute))).toList();

        // The preemptive timeout fails the test instead of letting it hang if the clean-up never
        // returns.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> bean(Cron.class).cleanTempAccounts());

        assertThat(bean(TempAccountService.class).getExpiredAccounts(2, 0).getTotalElements()).isZero();
        expired.forEach(a -> assertThat(repo.existsById(a.getId())).isFalse());
        kept.forEach(a -> assertThat(repo.existsById(a.getId())).isTrue());
        // The expression has a seconds field, so "0 0 6 * * *" means 06:00:00 every day.
        assertThat(bean(ScheduledTaskHolder.class).getScheduledTasks()).anyMatch(t -> t.getTask() instanceof CronTask c
                && c.getExpression().equals("0 0 6 * * *") && c.toString().contains("Cron.cleanTempAccounts"));
    }

    private static TempAccount account(String login, long expiry) {
        TempAccount account = new TempAccount();
        account.setLogin(login);
        account.setCode("1234");
        account.setEnabled(false);
        // The expiry comes from the caller, which decides whether the account counts as expired.
        account.setExpiryDate(new Date(expiry));
        return account;
    }
}
