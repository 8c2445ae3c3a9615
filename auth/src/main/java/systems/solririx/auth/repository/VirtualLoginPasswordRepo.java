package systems.solririx.auth.repository;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

import systems.solririx.auth.entity.VirtualLoginPassword;
import systems.solririx.shared.postgres.repository.PaginationRepository;

@Repository
public interface VirtualLoginPasswordRepo extends PaginationRepository<VirtualLoginPassword> {
    /**
     * The virtual login whose stored password equals the given hash, active or not.
     */
    @Query("select v from VirtualLoginPassword v where v.login = ?1 and v.password = ?2")
    Optional<VirtualLoginPassword> login(String login, String hashedPassword);
}
