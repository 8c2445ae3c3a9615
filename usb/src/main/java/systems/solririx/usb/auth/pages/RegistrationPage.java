/*
 * Handles sign-up: the inherited add form at /register/add creates a LoginPassword from a
 * RegistrationForm, and the save listener then writes user data and roles and redirects to
 * /client_login. formToPojo builds new accounts through LoginPasswordService and leaves edits to
 * the base class. The list route renders the index page instead of a list.
 */
package systems.solririx.usb.auth.pages;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebConstants;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.forms.OnSaveListener;
import systems.solririx.shared.controller.forms.OnSaveListenerImpl;
import systems.solririx.usb.auth.SecurityBasedPage;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.pages.model.RegistrationForm;
import systems.solririx.usb.auth.service.LoginPasswordService;

@Controller
@RequestMapping("/register")
@WebFormsSupport(value = LoginPasswordService.class, enableAdd = true, enableEdit = true)
public class RegistrationPage extends SecurityBasedPage<LoginPassword, RegistrationForm> {
    private static final Logger log = LoggerFactory.getLogger(RegistrationPage.class);

    /**
     * Builds new accounts and performs the follow-up saves and the rollback delete in the save
     * listener.
     */
    private final LoginPasswordService service;

    public RegistrationPage(LoginPasswordService service, WebContext context) {
        super(context);
        this.service = service;
    }

    @Override
    @GetMapping("/list")
    @WithRole()
    public String getData(Model model, Optional<Integer> page, Optional<Integer> size,
                          String message, Optional<String> orderBy, Optional<Boolean> asc) {
        // Returns the index page without loading any data; the paging and ordering arguments are
        // ignored.
        return WebConstants.asPage("/index/", "index");
    }

    /** A sign-up becomes a LoginPassword whose login is the e-mail. */
    @Override
    public LoginPassword formToPojo(RegistrationForm form, LoginPassword original) {
        // A null original selects service.formToPojo; an existing record is updated by the base
        // class.
        return original == null ? service.formToPojo(form) : super.formToPojo(form, original);
    }

    @Override
    public String addJob(RegistrationForm form) {
        // Delegates unchanged to the base class.
        return super.addJob(form);
    }

    @Override
    @GetMapping("/add")
    public String addJob(String message, Model model) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // GET /register/add shows the empty sign-up form through the base class.
        return super.addJob(message, model);
    }

    @Override
    public OnSaveListener<LoginPassword, RegistrationForm> onSaveListener() {
        return new OnSaveListenerImpl<LoginPassword, RegistrationForm>(getContext(), getPath(), log) {
            @Override
            public void extraAfterAdd(LoginPassword object, RegistrationForm form) {
                // Runs after the account is saved. User data is written first, then the roles for
                // the account. When either fails, the account is removed again and the form shows
                // the failure.
                try {
                    service.saveUserData(form);
                    service.saveUserRoles(object);
                } catch (Exception x) {
                    log.error("error on save user data " + object.getLogin(), x);
                    // The repository is used directly, so the account row that was just saved is
                    // deleted.
                    service.getRepository().delete(object);
                    // IllegalStateException is unchecked, so it leaves the listener;
                    // registration.failed is its message and x is kept as its cause.
                    throw new IllegalStateException("registration.failed", x);
                }
            }

            @Override
            public String getOkPath(LoginPassword object, RegistrationForm form) {
                // A completed sign-up goes to /client_login rather than into the new account.
                return WebConstants.asRedirect("/client_login", "");
            }
        };
    }
}
