package systems.solririx.shared.annotations;

import systems.solririx.shared.config.WebContext;

/** What a validator is told about the validation it runs in. */
public class ValidationContent {
    private final Class<?> serviceClass;
    private final String field;
    private final boolean edit;
    private final WebContext.LocalWebContext context;

    public ValidationContent(Class<?> serviceClass, String field, boolean edit, WebContext.LocalWebContext context) {
        this.serviceClass = serviceClass;
        this.field = field;
        this.edit = edit;
        this.context = context;
    }

    /** The service of the form's items. */
    public Class<?> getServiceClass() {
        return serviceClass;
    }

    /** The name of the field validated. */
    public String getField() {
        return field;
    }

    /** True when an existing item is edited, false when one is added. */
    public boolean isEdit() {
        return edit;
    }

    public WebContext.LocalWebContext getContext() {
        return context;
    }
}
