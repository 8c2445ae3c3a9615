package systems.solririx.usb.auth.service;

import org.springframework.stereotype.Service;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.service.AddEditFormService;
import systems.solririx.shared.service.PaginationService;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.pages.model.LoginPasswordForm;
import systems.solririx.usb.auth.repository.LoginPasswordRepo;
import systems.solririx.usb.auth.util.PasswordService;

/** The logins of the users page; a new login's password is stored hashed. */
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
}
