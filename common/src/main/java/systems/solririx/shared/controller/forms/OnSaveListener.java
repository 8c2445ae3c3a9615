package systems.solririx.shared.controller.forms;

import systems.solririx.shared.pojo_form.ValidationContext;

/** Where the save handler goes after a save, a refused validation or a failure. */
public interface OnSaveListener<POJO, FORM> {
    String getOkPath(POJO object, FORM form);

    /** Runs after a new item was stored. */
    void extraAfterAdd(POJO object, FORM form);

    String getValidationErrorPath(boolean editMode, POJO object, FORM form, ValidationContext context);

    String getFailPath(Exception exception, POJO object, FORM form);
}
