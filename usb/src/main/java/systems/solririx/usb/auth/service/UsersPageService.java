package systems.solririx.usb.auth.service;

import java.util.Objects;

import org.springframework.stereotype.Service;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.service.AddEditFormService;
import systems.solririx.shared.service.PaginationService;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.pages.model.LoginPasswordForm;
import systems.solririx.usb.auth.repository.LoginPasswordRepo;
import systems.solririx.usb.auth.repository.UserDataRepository;
import systems.solririx.usb.auth.util.PasswordService;

/**
 * The logins of the users page; a new or changed password is stored hashed. A new login gets its
 * user data (login and e-mail = the login, as a first login would make it), so its profile and
 * edit page open at once.
 */
@Service
@DataRetrieverDescription(model = LoginPassword.class, form = LoginPasswordForm.class, repo = LoginPasswordRepo.class)
public class UsersPageService extends PaginationService<LoginPassword> implements AddEditFormService<LoginPassword> {
    public UsersPageService(WebContext context) {
        super(context);
    }

    @Override
    public LoginPassword preAdd(LoginPassword object) {
        object.setPassword(getBean(PasswordService.class).toPassword(object.getPassword()));
        return object;
    }

    @Override
    public LoginPassword save(LoginPassword object, boolean edit) {
        if (edit && !Objects.equals(findByIdOrThrow(object.getId()).getPassword(), object.getPassword())) {
            preAdd(object);
        }
        LoginPassword saved = AddEditFormService.super.save(object, edit);
        UserDataRepository userDataRepository = getBean(UserDataRepository.class);
        if (!edit && userDataRepository.findByLogin(saved.getLogin()).isEmpty()) {
            UserData data = new UserData();
            data.setLogin(saved.getLogin());
            data.setEmail(saved.getLogin());
            userDataRepository.save(data);
        }
        return saved;
    }
}
