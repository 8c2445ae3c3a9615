/*
 * Generic Spring MVC base controller that serves edit, add and list pages for an entity type and
 * its form type by delegating to the default methods of the form-controller interfaces it
 * implements. Each GET handler first calls check, which reads the WebFormsSupport annotation on
 * the concrete subclass and throws OperationNotAllowedException unless that page is enabled, so a
 * subclass switches pages on through its annotation. The role annotations on the handlers, and
 * @Secured on the class, mark the role checks each call carries, and the form save path carries
 * @WithRole too. onSaveListener builds its listener from the context, path and log that
 * ApplicationContext holds.
 */
package systems.solririx.usb.auth;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.Id;
import systems.solririx.shared.annotations.security.Secured;
import systems.solririx.shared.annotations.security.SelfOnlyRole;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.forms.AddFormController;
import systems.solririx.shared.controller.forms.EditFormController;
import systems.solririx.shared.controller.forms.ListFormSupport;
import systems.solririx.shared.controller.forms.OnSaveListener;
import systems.solririx.shared.controller.forms.OnSaveListenerImpl;
import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.exceptions.OperationNotAllowedException;
import systems.solririx.shared.utils.ApplicationContext;

@Controller
@Secured
public class SecurityBasedPage
<POJO extends BaseEntity,FORM extends DefaultForm>
        extends ApplicationContext
        implements EditFormController<POJO,FORM>,AddFormController<POJO, FORM>, ListFormSupport<POJO, FORM> {

    public SecurityBasedPage(WebContext context) {
        super(context);
    }

    /**
     * The page check runs before delegating, so a disabled edit page throws before the default
     * edit logic runs for the id.
     */
    @Override
    @GetMapping("/edit/{id}")
    @SelfOnlyRole
    @WithRole
    public String addEdit(@Id Long id, Model model) {
        check("/edit/{id}");
        return EditFormController.super.addEdit(id, model);
    }

    /**
     * Shows the empty add form through EditFormController's default, and only after check confirms
     * enableAdd.
     */
    @Override
    @GetMapping("/add")
    @WithRole
    public String addJob(String message, Model model) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        check("/add");
        return EditFormController.super.addJob(message, model);
    }

    /**
     * The save of the add and edit forms (AddFormController) needs a login like the pages do;
     * a page overriding it without @WithRole (the sign-up) lets anonymous users add (never edit).
     */
    @Override
    @WithRole
    public String addJob(FORM form) {
        return AddFormController.super.addJob(form);
    }

    /**
     * Builds a new listener on every call from the context, path and log held by
     * ApplicationContext.
     */
    public OnSaveListener<POJO, FORM> onSaveListener() {
        return new OnSaveListenerImpl(getContext(), getPath(), getLog());
    }

    /**
     * The optional paging and ordering parameters pass through unchanged; check runs first, so a
     * disabled list throws before the default list logic runs.
     */
    @Override
    @GetMapping("/list")
    @WithRole
    public String getData(Model model, Optional<Integer> page, Optional<Integer> size, String message, Optional<String> orderBy, Optional<Boolean> asc) {
        check("/list");
        return  ListFormSupport.super.getData(model, page, size, message, orderBy, asc);
    }

    /**
     * Maps a route pattern to its enable flag on the annotation; the text must equal a case label
     * exactly.
     */
    private void check(String what) {
        // getClass() returns the runtime subclass, so the annotation placed on that subclass is
        // the one read.
        WebFormsSupport ann = getClass().getAnnotation(WebFormsSupport.class);
        if (ann == null) {
            throw new OperationNotAllowedException("@DataRetrieverDescription is not set, so everything is disabled");
        }
        // Starts false, so a route text that matches no case is refused; for example,
        // check("/edit") throws.
        boolean res = false;
        switch (what) {
            case "/list":
                res = ann.enableList();
                break;
            case "/add":
                res = ann.enableAdd();
                break;
            case "/edit/{id}":
                res = ann.enableEdit();
                break;
            case "/delete/{id}":
                res = ann.enableDelete();
                break;
        }
        if (!res) {
            throw new OperationNotAllowedException();
        }
    }
}
