/*
 * Spring Data repository for virtual logins; its one extra query matches login and password, and
 * LoginPasswordService.findOrThrow uses it when the real flag is false.
 */
package systems.solririx.usb.auth.repository;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import systems.solririx.shared.repository.PaginationRepository;
import systems.solririx.usb.auth.entity.VirtualLoginPassword;

public interface VirtualLoginPasswordRepo extends PaginationRepository<VirtualLoginPassword> {
    /** The virtual login with this login and this (already hashed) password. */
    @Query("select v from VirtualLoginPassword v where v.login = :login and v.password = :password")
    Optional<VirtualLoginPassword> login(@Param("login") String login, @Param("password") String password);
}
