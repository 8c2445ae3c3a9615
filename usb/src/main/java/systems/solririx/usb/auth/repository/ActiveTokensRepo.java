/*
 * Lookups over issued tokens. TokenProvider uses them to reuse an unexpired active token of one
 * type, to find a single active token to close, and to list all active tokens of a user.
 */
package systems.solririx.usb.auth.repository;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import systems.solririx.shared.repository.PaginationRepository;
import systems.solririx.usb.auth.entity.ActiveToken;

public interface ActiveTokensRepo extends PaginationRepository<ActiveToken> {
    /**
     * comparable is the cutoff time: createToken passes the current time, so only tokens due after
     * that moment match.
     */
    Optional<ActiveToken> findFirstByUserDataIdAndActiveIsTrueAndDueGreaterThanAndType(Long userId, Date comparable, String type);

    Optional<ActiveToken> findFirstByTokenAndActiveIsTrueAndType(String value, String type);

    List<ActiveToken> findAllByUserDataIdAndActiveIsTrue(Long userDataId);

}
