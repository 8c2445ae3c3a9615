/*
 * Exposes user settings through a REST controller mapped at /settings. It combines the shared add,
 * list, delete and edit item contracts, typed on UserSettingModel and UserSettingForm, and names
 * UserSettingService in its WebFormsSupport annotation.
 */
package systems.solririx.auth.controller;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import systems.solririx.auth.form.UserSettingForm;
import systems.solririx.auth.model.UserSettingModel;
import systems.solririx.auth.service.UserSettingService;
import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.items.AddItemController;
import systems.solririx.shared.controller.items.DeleteItemController;
import systems.solririx.shared.controller.items.EditItemController;
import systems.solririx.shared.controller.items.ListItemController;
import systems.solririx.shared.utils.ApplicationContext;

/**
 * The class body holds only a constructor, so any request handling comes from the implemented item
 * interfaces or the ApplicationContext superclass.
 */
@RestController
@RequestMapping("/settings")
@WebFormsSupport(value = UserSettingService.class)
public class UserSettingController extends ApplicationContext implements AddItemController<UserSettingModel, UserSettingForm>, ListItemController<UserSettingModel, UserSettingForm>, DeleteItemController, EditItemController<UserSettingModel, UserSettingForm> {

    /**
     * The WebContext goes straight to the ApplicationContext superclass, and the controller
     * declares no fields of its own.
     */
    public UserSettingController(WebContext context) {
        super(context);
    }
}
