/*
 * Drives the password-change form for an existing login record through the shared edit-only form
 * support, backed by ChangePasswordServiceImpl. A request can come in by LoginPassword id on the
 * inherited edit route, or by UserData id on /edit_user/{id}. The second route checks ownership,
 * resolves the id through the login, and then joins the first. After saving, the listener below
 * chooses the redirect: the owner's profile on success, and the same edit page on a validation
 * error or failure.
 */
package systems.solririx.usb.auth.pages;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.Id;
import systems.solririx.shared.annotations.security.SelfOnlyRole;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebConstants;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.forms.OnSaveListener;
import systems.solririx.shared.controller.forms.OnSaveListenerImpl;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.exceptions.ItemNotUserException;
import systems.solririx.shared.pojo_form.ValidationContext;
import systems.solririx.usb.auth.SecurityBasedPage;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.client.utils.SecurityUtils;
import systems.solririx.usb.auth.pages.model.ChangePasswordForm;
import systems.solririx.usb.auth.pages.validators.LoginPasswordSelfChecker;
import systems.solririx.usb.auth.repository.UserDataRepository;
import systems.solririx.usb.auth.service.ChangePasswordServiceImpl;
import systems.solririx.usb.auth.service.LoginPasswordService;
import systems.solririx.usb.auth.service.UsersPageService;

@Controller
@RequestMapping("/auth/change_password")
@WebFormsSupport(value = ChangePasswordServiceImpl.class, enableEdit = true)
public class UserChangePasswordPage extends SecurityBasedPage<LoginPassword, ChangePasswordForm> {
    /**
     * Handed to the save listener, so messages from saving are logged under this class.
     */
    private final static Logger log = LoggerFactory.getLogger(UserChangePasswordPage.class);

    public UserChangePasswordPage(WebContext context) {
        super(context);
    }

    @SelfOnlyRole
    @WithRole
    @Override
    public String addEdit(
            @Id(checker = LoginPasswordSelfChecker.class) @PathVariable(value = "id") Long id,
            Model model
    ) {

        model.addAttribute("login",
                getBean(UsersPageService.class).findById(id).orElseThrow(() -> new ItemNotFoundException(id)).getLogin()
        );
        return super.addEdit(id, model);
    }

    @Override
    public void prePageCheck(Long id) {
        if (id == null) {
            throw new AccessDeniedException("Password should contain id to edit." +
                    " Creating elements is not allowed on this page");
        }
        getBean(SecurityUtils.class)
                .isMePswrd(id, getContext());

    }

    /**
     * This entry takes a UserData id, not a LoginPassword id. The record is resolved by login and
     * then handed to addEdit, so the same page flow applies to the resolved id. No @SelfOnlyRole:
     * the id is not one of this page's items, and the owner check is made here.
     */
    @WithRole
    @GetMapping("/edit_user/{id}")
    public String addEditUSer(@PathVariable(value = "id") Long id, Model model) {
        // The id is looked up in UserDataRepository, not among LoginPassword records.
        UserData data = getBean(UserDataRepository.class).findById(id)
                .orElseThrow(() -> new ItemNotFoundException(id));
        // Admins pass for any record. Anyone else must have a current-user id equal to the
        // UserData id. Objects.equals lets a null current user fail the test rather than throw.
        if(
                !getBean(SecurityUtils.class).isAdmin()
                && !Objects.equals(data.getId(), getCurrentUser())
        ) {
            throw new ItemNotUserException();
        }
        // The UserData login is the link to the LoginPassword record. If no record matches,
        // orElseThrow throws NoSuchElementException.
        LoginPassword login = getBean(LoginPasswordService.class).findUserByLogin(data.getLogin())
                .orElseThrow();
        // The resolved LoginPassword id is passed on, so the login attribute and the shared edit
        // flow are filled in the same way as for a direct edit request.
        return this.addEdit(login.getId(), model);
    }

    @Override
    public OnSaveListener<LoginPassword, ChangePasswordForm> onSaveListener() {
        // Built with /auth/users and this class's logger. Only the three redirect targets below
        // are overridden.
        return new OnSaveListenerImpl<LoginPassword, ChangePasswordForm>(getContext(), "/auth/users", log) {
            @Override
            public String getOkPath(LoginPassword object, ChangePasswordForm loginPasswordForm) {
                // On success the user goes to the profile view of the saved login, with the login
                // appended to /auth/profile/view/login/.
                return WebConstants.asRedirect("/auth/profile/view/login/", object.getLogin());
            }

            @Override
            public String getValidationErrorPath(boolean editMode, LoginPassword o, ChangePasswordForm changePasswordForm, ValidationContext context) {
                // Appending an empty string turns the id into text; for example, id 42 becomes
                // "42" after /auth/change_password/edit/.
                return WebConstants.asRedirect("/auth/change_password/edit/", o.getId() + "");
            }

            @Override
            public String getFailPath(Exception exception, LoginPassword object, ChangePasswordForm form) {
                // This path takes the id from the submitted form, not from the object.
                return WebConstants.asRedirect("/auth/change_password/edit/", form.getId() + "");
            }
        };
    }

    @WithRole
    public Map<String, String> createBreadCrumbs(int type, Long id) {
        Map<String, String> crumbs = new HashMap<>();
        LoginPassword item = getContext().getBean(LoginPasswordService.class).findById(id).orElseThrow();
        crumbs.put("pages.profile.view", "/auth/profile/view/login/" + item.getLogin());
        return crumbs;
    }
}
