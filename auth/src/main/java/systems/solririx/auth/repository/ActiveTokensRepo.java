/*
 * Queries active tokens by user, token text, type, scope, due date or refresh token, with each
 * condition spelled out in the method name.
 */
package systems.solririx.auth.repository;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import systems.solririx.auth.entity.ActiveToken;
import systems.solririx.shared.postgres.repository.PaginationRepository;
import systems.solririx.shared.scopes.model.ScopeModel;

public interface ActiveTokensRepo extends PaginationRepository<ActiveToken> {

    /**
     * Gives at most the first active token of the user that is due after the given date and
     * matches the type and scope.
     */
    Optional<ActiveToken> findFirstByUserDataIdAndActiveIsTrueAndDueGreaterThanAndTypeAndScope(Long userDataId, Date due,String type, ScopeModel scope);

    Optional<ActiveToken> findFirstByTokenAndActiveIsTrueAndTypeAndScope(String token, String type, ScopeModel scope);

    /**
     * Returns every active token of the user that is due after the date, across all types and
     * scopes.
     */
    List<ActiveToken> findByUserDataIdAndActiveIsTrueAndDueGreaterThan(Long userDataId, Date due);

    Optional<ActiveToken> findByRefreshTokenId(Long refreshTokenId);

}
