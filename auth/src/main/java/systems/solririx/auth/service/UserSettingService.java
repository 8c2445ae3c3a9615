/*
 * Looks up and stores per-user settings through the repository's findFirstByUserDataId. preAdd
 * reuses the current user's stored setting id for an id-less object, and findUserSetting returns a
 * user's setting, saving a default one when none exists.
 */
package systems.solririx.auth.service;

import java.util.TimeZone;

import org.springframework.stereotype.Service;

import systems.solririx.auth.form.UserSettingForm;
import systems.solririx.auth.model.UserSettingModel;
import systems.solririx.auth.repository.UserSettingRepo;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.service.PaginationService;

@Service
@DataRetrieverDescription(
        model = UserSettingModel.class,
        form = UserSettingForm.class,
        repo = UserSettingRepo.class
)
public class UserSettingService extends PaginationService<UserSettingModel> implements UserAssignableService<UserSettingModel> {

    public UserSettingService(WebContext holder) {
        super(holder);
    }

    @Override
    public UserSettingModel preAdd(UserSettingModel object) throws ItemForAddContainsIdException {
        // When the current user already has a stored setting, its id is copied onto the id-less
        // object; otherwise the id stays null.
        if(object.getId()==null) {
            UserSettingRepo repo = (UserSettingRepo) getRepository();
            repo.findFirstByUserDataId(getCurrentUser()).ifPresent(userSettingModel -> object.setId(userSettingModel.getId()));
        }
        return super.preAdd(object);
    }

    public UserSettingModel findUserSetting(Long userId){
        UserSettingRepo repo = (UserSettingRepo) getRepository();
        // orElseGet runs the save only when no setting is found, so this lookup can write a row.
        return repo.findFirstByUserDataId(userId).orElseGet(()->createNewSetting(repo, userId));
    }

    private UserSettingModel createNewSetting(UserSettingRepo repo, Long userId){
        UserSettingModel model =new UserSettingModel();
        model.setUserDataId(userId);
        // Defaults are the JVM's default time zone and language "en"; callers get the instance
        // returned by save.
        model.setTimeZone(TimeZone.getDefault());
        model.setLanguage("en");
        return repo.save(model);
    }
}
