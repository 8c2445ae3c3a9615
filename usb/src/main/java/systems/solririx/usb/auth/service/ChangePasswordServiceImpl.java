/*
 * Form service for the change-password page, bound by its annotation to LoginPassword,
 * ChangePasswordForm and LoginPasswordRepo; save hashes the submitted password through
 * PasswordService and writes the object back through the repository.
 */
package systems.solririx.usb.auth.service;

import org.springframework.stereotype.Service;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.service.AddEditFormService;
import systems.solririx.shared.service.PaginationService;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.pages.model.ChangePasswordForm;
import systems.solririx.usb.auth.repository.LoginPasswordRepo;
import systems.solririx.usb.auth.util.PasswordService;

/** Stores a changed password hashed; the other columns of the login stay. */
@Service
@DataRetrieverDescription(model = LoginPassword.class, form = ChangePasswordForm.class, repo = LoginPasswordRepo.class)
public class ChangePasswordServiceImpl extends PaginationService<LoginPassword> implements AddEditFormService<LoginPassword> {
    public ChangePasswordServiceImpl(WebContext context) {
        super(context);
    }

    @Override
    public LoginPassword save(LoginPassword object, boolean edit) {
        // The hash is applied on every save, add or edit, so the object must arrive holding the
        // plain password; an already hashed value would be hashed a second time.
        object.setPassword(getBean(PasswordService.class).toPassword(object.getPassword()));
        return getRepository().save(object);
    }
}
