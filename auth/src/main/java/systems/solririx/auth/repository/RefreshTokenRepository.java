/*
 * Looks up a user's refresh token by type and scope.
 */
package systems.solririx.auth.repository;

import java.util.Optional;

import org.springframework.stereotype.Repository;

import systems.solririx.auth.entity.RefreshToken;
import systems.solririx.shared.postgres.repository.PaginationRepository;
import systems.solririx.shared.scopes.model.ScopeModel;

@Repository
public interface RefreshTokenRepository extends PaginationRepository<RefreshToken> {

    /**
     * Finds the user's active token of the given type and scope whose closed value is null,
     * expecting at most one.
     */
    Optional<RefreshToken> findByUserDataIdAndActiveTrueAndTypeAndScopeAndClosedNull(Long userId, String type, ScopeModel scope);
}
