/*
 * Repository for user records, adding one lookup that finds a user by login and returns an
 * Optional.
 */
package systems.solririx.usb.auth.repository;

import java.util.Optional;

import org.springframework.stereotype.Repository;

import systems.solririx.shared.repository.PaginationRepository;
import systems.solririx.usb.auth.client.entity.UserData;

@Repository
public interface UserDataRepository extends PaginationRepository<UserData> {
    Optional<UserData> findByLogin(String s);

}
