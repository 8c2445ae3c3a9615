/*
 * Paginated CRUD service for LoginHistory records, with LoginHistoryForm as its form and
 * LoginHistoryRepository as its repository. Unlike the other services here, it declares no delete
 * strategy.
 */
package systems.solririx.auth.service;

import org.springframework.stereotype.Service;

import systems.solririx.auth.entity.LoginHistory;
import systems.solririx.auth.form.LoginHistoryForm;
import systems.solririx.auth.repository.LoginHistoryRepository;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.postgres.service.PaginationService;

@Service
@DataRetrieverDescription(model = LoginHistory.class, form = LoginHistoryForm.class, repo = LoginHistoryRepository.class)
public class LoginHistoryService extends PaginationService<LoginHistory> {
    public LoginHistoryService(WebContext holder) {
        super(holder);
    }
}
