/*
 * Repository for login history records, with all of its queries inherited from
 * UserFindByRepository.
 */
package systems.solririx.usb.auth.repository;

import org.springframework.stereotype.Repository;

import systems.solririx.usb.auth.UserFindByRepository;
import systems.solririx.usb.auth.entity.LoginHistory;

@Repository
public interface LoginHistoryRepository extends UserFindByRepository<LoginHistory> {
}
