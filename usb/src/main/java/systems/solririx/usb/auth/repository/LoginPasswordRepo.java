/*
 * Spring Data repository for logins: an explicit JPQL query matches login and password together,
 * and a derived query fetches a record by login alone.
 */
package systems.solririx.usb.auth.repository;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import systems.solririx.shared.repository.PaginationRepository;
import systems.solririx.usb.auth.client.LoginPassword;

public interface LoginPasswordRepo extends PaginationRepository<LoginPassword> {
    /** The record with this login and this (already hashed) password. */
    @Query("select l from LoginPassword l where l.login = :login and l.password = :password")
    Optional<LoginPassword> login(@Param("login") String login, @Param("password") String password);

    /**
     * Used by LoginPasswordService to resolve a login without checking any password.
     */
    Optional<LoginPassword> findByLogin(String login);
}
