/*
 * Exposes user-in-scope records over REST under /api/v2/auth/user_in_scope, with cross-origin
 * requests allowed. It does this by implementing the shared list, add, edit and delete controller
 * interfaces for UserInScopeModel and UserInScopeForm. Its own code only passes the WebContext to
 * ApplicationContext and hands those interfaces the UserInScopeService through getService.
 */
package systems.solririx.auth.controller;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import systems.solririx.auth.entity.UserInScopeModel;
import systems.solririx.auth.form.UserInScopeForm;
import systems.solririx.auth.service.UserInScopeService;
import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.postgres.controller.AddItemController;
import systems.solririx.shared.postgres.controller.DeleteItemController;
import systems.solririx.shared.postgres.controller.EditItemController;
import systems.solririx.shared.postgres.controller.ListItemController;
import systems.solririx.shared.utils.ApplicationContext;

@RestController
@RequestMapping("/api/v2/auth/user_in_scope")
@WebFormsSupport(UserInScopeService.class)
@CrossOrigin
public class UserInScopeController extends ApplicationContext implements ListItemController<UserInScopeModel, UserInScopeForm>,
        AddItemController<UserInScopeModel, UserInScopeForm>,
        EditItemController<UserInScopeModel, UserInScopeForm>,
        DeleteItemController<UserInScopeModel> {

    public UserInScopeController(WebContext context) {
        super(context);
    }

    @Override
    public UserInScopeService getService() {
        // The service is looked up from the context on every call rather than kept in a field, so
        // the controller holds no state of its own.
        return getBean(UserInScopeService.class);
    }
}
