/*
 * Stores user data and finds a user by login, giving an empty Optional when no user has that
 * login.
 */
package systems.solririx.auth.repository;

import java.util.Optional;

import org.springframework.stereotype.Repository;

import systems.solririx.auth.client.entity.UserData;
import systems.solririx.shared.postgres.repository.PaginationRepository;

@Repository
public interface UserDataRepository extends PaginationRepository<UserData> {
    Optional<UserData> findByLogin(String login);
}
