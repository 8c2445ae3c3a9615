/*
 * Paginated CRUD service for ActiveToken records. The annotations bind ActiveToken as both model
 * and form and ActiveTokensRepo as its repository, with the REMOVE delete strategy.
 */
package systems.solririx.auth.service;

import org.springframework.stereotype.Service;

import systems.solririx.auth.entity.ActiveToken;
import systems.solririx.auth.repository.ActiveTokensRepo;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.annotations.DeleteStrategy;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.postgres.service.PaginationService;

@Service
@DataRetrieverDescription(model = ActiveToken.class, form = ActiveToken.class, repo = ActiveTokensRepo.class)
@DeleteStrategy(DeleteStrategy.REMOVE)
public class ActiveTokenService extends PaginationService<ActiveToken> {


    /**
     * Holds no state of its own and only passes the shared WebContext to PaginationService.
     */
    public ActiveTokenService(WebContext holder) {
        super(holder);
    }
}
