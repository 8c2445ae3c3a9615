/*
 * Provides the list, add and edit pages for login records through the shared form support, backed
 * by UsersPageService. Before a page is served, isMePswrd is consulted for the id. Breadcrumbs
 * point to the profile of the record being edited, and admins also get a list crumb. A successful
 * save redirects to that login's profile view.
 */
package systems.solririx.usb.auth.pages;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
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
import systems.solririx.usb.auth.SecurityBasedPage;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.utils.SecurityUtils;
import systems.solririx.usb.auth.pages.model.LoginPasswordForm;
import systems.solririx.usb.auth.pages.validators.LoginPasswordSelfChecker;
import systems.solririx.usb.auth.service.LoginPasswordService;
import systems.solririx.usb.auth.service.UsersPageService;

@Controller
@RequestMapping("/auth/users")
@WebFormsSupport(value = UsersPageService.class, enableList = true, enableEdit = true, enableAdd = true)
public class UsersPage extends SecurityBasedPage<LoginPassword, LoginPasswordForm> {

    private static final Logger log = LoggerFactory.getLogger(UsersPage.class);

    public UsersPage(WebContext context) {
        super(context);
    }


    @Override
    @WithRole
    @SelfOnlyRole
    public String addEdit(
            @Id(checker = LoginPasswordSelfChecker.class) @PathVariable(value = "id") Long id,
            Model model
    ) {
        return super.addEdit(id, model);
    }

    @Override
    public void prePageCheck(Long id) {
        getBean(SecurityUtils.class).isMePswrd(id, getContext());
    }

    /**
     * For example, an admin editing id 7 with a type other than ADD gets the profile crumb and the
     * list crumb. A non-admin on ADD with a null id gets an empty map.
     */
    public Map<String, String> createBreadCrumbs(int type, Long id) {
        Map<String, String> crumbs = new HashMap<>();
        if (id != null) {
            // Without a supplier, orElseThrow throws NoSuchElementException when id has no record.
            LoginPassword item = getContext().getBean(LoginPasswordService.class).findById(id).orElseThrow();
            crumbs.put("pages.profile.view", "/auth/profile/view/login/" + item.getLogin());
        }
        // The list crumb is added only for admins and only for types other than ADD.
        if (type != ADD && getBean(SecurityUtils.class).isAdmin()) {
            crumbs.put("pages.users.list", "/auth/users/list");
        }
        return crumbs;
    }

    @Override
    public OnSaveListener<LoginPassword, LoginPasswordForm> onSaveListener() {
        // Only the success path is overridden. The other paths keep the behaviour of
        // OnSaveListenerImpl, built with /auth/users.
        return new OnSaveListenerImpl<LoginPassword, LoginPasswordForm>(getContext(), "/auth/users", log) {
            @Override
            public String getOkPath(LoginPassword object, LoginPasswordForm loginPasswordForm) {
                object.getLogin();
                return WebConstants.asRedirect("/auth/profile/view/login/", object.getLogin());
            }
        };
    }
}
