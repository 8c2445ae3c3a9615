/*
 * Profile page service over UserData: it looks profiles up by login, stores a photo URL after an
 * ownership check, and reports the current user's image and roles.
 */
package systems.solririx.usb.auth.service;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.service.PaginationService;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.client.entity.UserDataForm;
import systems.solririx.usb.auth.repository.UserDataRepository;
import systems.solririx.usb.auth.role_validator.entity.UserRole;

@Service
@DataRetrieverDescription(
        form = UserDataForm.class,
        model = UserData.class,
        repo = UserDataRepository.class)
public class ProfilePageService extends PaginationService<UserData>{
    public ProfilePageService(WebContext context) {
        super(context);
    }

    public Optional<UserData> findByLogin(String login) {
        return getRepository().findByLogin(login);
    }

    @Override
    public UserDataRepository getRepository() {
        // The cast holds because the annotation names UserDataRepository as the repo.
        return (UserDataRepository) super.getRepository();
    }

    public UserData savePhoto(Long profileId, String url) {
        UserData item = getRepository().findById(profileId).orElseThrow(()-> new ItemNotFoundException(profileId));
        // Called only for its check; the return value is ignored.
        getUtils().isMy(item);
        item.setImagePath(url);
        return save(item);
    }

    public String getCurrentUserImage() {
        UserData res = findById(getCurrentUser(), new ItemNotFoundException(getCurrentUser()));
        // With no stored path, a default is returned; for example, a new profile gets
        // /images/profile_photo.png.
        return res.getImagePath() == null?"/images/profile_photo.png":res.getImagePath();
    }

    /**
     * Delegates to RoleServiceImpl.getMyRoles, which reads the role links of the current login.
     */
    public List<UserRole> myRoles() {
        return getBean(RoleServiceImpl.class).getMyRoles();
    }
}
