/*
 * Supplies default outcomes for the generic save handler; each method returns a view or redirect
 * string for one outcome, built from the page path given at construction.
 */
package systems.solririx.shared.controller.forms;

import org.slf4j.Logger;

import systems.solririx.shared.config.WebConstants;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.ValidationContext;

/**
 * Default save outcomes for the page at path: the list after a save; back to the add or edit form
 * with the message after a refused validation or a failure.
 */
public class OnSaveListenerImpl<POJO, FORM extends DefaultForm> implements OnSaveListener<POJO, FORM> {
    private final WebContext.LocalWebContext context;
    private final String path;
    private final Logger log;

    public OnSaveListenerImpl(WebContext.LocalWebContext context, String path, Logger log) {
        this.context = context;
        this.path = path;
        this.log = log;
    }

    public WebContext.LocalWebContext getContext() {
        return context;
    }

    @Override
    public String getOkPath(POJO object, FORM form) {
        // Add and edit alike redirect to the list.
        return WebConstants.asRedirect(path, "/list");
    }

    /**
     * Does nothing; a subclass can override it for work after an add.
     */
    @Override
    public void extraAfterAdd(POJO object, FORM form) {
    }

    @Override
    public String getValidationErrorPath(boolean editMode, POJO object, FORM form, ValidationContext validation) {
        // Only the first error message travels with the redirect back to the form.
        return WebConstants.withMessage(validation.firstErrorMessage(), formPath(editMode, form));
    }

    @Override
    public String getFailPath(Exception exception, POJO object, FORM form) {
        log.error("Saving failed on " + path, exception);
        // Edit mode follows the form's id; a null exception message becomes the text null.
        return WebConstants.withMessage(String.valueOf(exception.getMessage()), formPath(form.getId() != null, form));
    }

    private String formPath(boolean editMode, FORM form) {
        // For path /orders, id 7 gives /orders/edit/7 and an add gives /orders/add.
        return editMode ? path + "/edit/" + form.getId() : path + "/add";
    }
}
