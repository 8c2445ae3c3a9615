package systems.solririx.auth.service;

import java.util.Date;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

import systems.solririx.auth.model.TempAccount;
import systems.solririx.auth.repository.TempAccountRepo;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.postgres.service.PaginationService;

/** The phone registrations waiting for their SMS code. */
@Service
@DataRetrieverDescription(model = TempAccount.class, form = TempAccount.class, repo = TempAccountRepo.class)
public class TempAccountService extends PaginationService<TempAccount> {

    public TempAccountService(WebContext context) {
        super(context);
    }

    /** The temporary account of the login; ItemNotFoundException when there is none. */
    public TempAccount findByLogin(String login) {
        return filteredFirst(getFilterImpl().eq("login", login)).orElseThrow(() -> ItemNotFoundException.fromId(login));
    }

    /** One page of the accounts whose expiry date has passed. */
    public Page<TempAccount> getExpiredAccounts(int limit, int page) {
        return getRepository().filteredData(getFilterImpl().less("expiryDate", new Date()), PageRequest.of(page, limit));
    }
}
