/*
 * Repository for user settings that adds a lookup returning one settings row for a user-data id.
 */
package systems.solririx.auth.repository;

import java.util.Optional;

import systems.solririx.auth.model.UserSettingModel;
import systems.solririx.shared.repository.PaginationRepository;

public interface UserSettingRepo extends PaginationRepository<UserSettingModel> {
    Optional<UserSettingModel> findFirstByUserDataId(Long userDataId);
}
