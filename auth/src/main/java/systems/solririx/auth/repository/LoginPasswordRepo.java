/*
 * Spring Data repository that reads LoginPassword rows by login, alone or together with the stored
 * password hash.
 */
package systems.solririx.auth.repository;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.shared.postgres.repository.PaginationRepository;

@Repository
public interface LoginPasswordRepo extends PaginationRepository<LoginPassword> {
    /**
     * Query is derived from the method name. An unknown login gives an empty Optional, which
     * ChangePasswordServiceImpl turns into ItemNotFoundException.
     */
    Optional<LoginPassword> findByLogin(String login);

    /**
     * The login whose stored password equals the given hash.
     */
    @Query("select l from LoginPassword l where l.login = ?1 and l.password = ?2")
    Optional<LoginPassword> login(String login, String hashedPassword);
}
