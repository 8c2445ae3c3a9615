package systems.solririx.shared.pojo_form;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.ui.Model;
import org.springframework.util.ReflectionUtils;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.pojo_view.DefaultDataConverter;
import systems.solririx.shared.pojo_view.PojoListView;
import systems.solririx.shared.pojo_view.PojoViewField;

/**
 * One field of a form class as the generic pages render it, read from the class and its
 * annotations: @PojoFormElement for the add/edit form, @PojoListView and @PojoViewField for the
 * list.
 */
public class FormField {
    private final String name;
    private final String type;
    private final boolean required;
    private final boolean available;
    private final Field field;
    private List<? extends ItemValue<?>> options;

    private FormField(String name, String type, boolean required, boolean available, Field field) {
        this.name = name;
        this.type = type;
        this.required = required;
        this.available = available;
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    /** False when the field is shown but not edited (and not copied from the form on save). */
    public boolean isAvailable() {
        return available;
    }

    /** The options of a select field, null for other fields. */
    public List<? extends ItemValue<?>> getOptions() {
        return options;
    }

    /** The visible instance fields of the class, superclasses first. */
    public static List<FormField> of(Class<?> formClass) {
        List<FormField> fields = new ArrayList<>();
        for (Field field : fields(formClass)) {
            PojoFormElement element = field.getAnnotation(PojoFormElement.class);
            if (element != null && !element.visible()) continue;
            String type = element == null || element.type().isEmpty() ? typeOf(field) : element.type();
            fields.add(new FormField(field.getName(), type, element != null && element.required(),
                    element == null || element.available(), field));
        }
        return fields;
    }

    /** The form's fields with the options of its select fields from their data providers. */
    @SuppressWarnings("unchecked")
    public static List<FormField> of(Class<?> formClass, Model model, WebContext.LocalWebContext context) {
        List<FormField> fields = of(formClass);
        for (FormField f : fields) {
            PojoFormElement element = f.field.getAnnotation(PojoFormElement.class);
            if (element != null && element.dataProvider() != DataProvider.class) {
                f.options = BeanUtils.instantiateClass(element.dataProvider()).getItems(model, context);
            }
        }
        return fields;
    }

    /**
     * The columns of the generic list: the fields not hidden by @PojoViewField(visible = false),
     * without hidden and password fields; the id first when @PojoListView(showId = true).
     */
    public static List<FormField> columns(Class<?> formClass) {
        PojoListView view = formClass.getAnnotation(PojoListView.class);
        List<FormField> columns = new ArrayList<>();
        for (FormField f : of(formClass)) {
            PojoViewField viewField = f.field.getAnnotation(PojoViewField.class);
            if (f.name.equals("id")) {
                if (view != null && view.showId()) columns.add(0, new FormField("id", "number", false, false, f.field));
            } else if ((viewField == null || viewField.visible()) && !f.type.equals("hidden") && !f.type.equals("password")) {
                columns.add(f);
            }
        }
        return columns;
    }

    /** One list row: the id and each column's value as shown, through its @PojoViewField converter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<String, Object> row(Object form, List<FormField> columns, WebContext.LocalWebContext context) {
        Map<String, Object> row = new LinkedHashMap<>();
        Field id = ReflectionUtils.findField(form.getClass(), "id");
        row.put("id", id == null ? null : read(id, form));
        for (FormField column : columns) {
            Object value = read(column.field, form);
            PojoViewField viewField = column.field.getAnnotation(PojoViewField.class);
            if (viewField != null && viewField.converter() != DefaultDataConverter.class) {
                value = BeanUtils.instantiateClass(viewField.converter()).convert(value, column.name, context);
            }
            row.put(column.name, value);
        }
        return row;
    }

    /** Runs the checks of every field of the form: required fields not empty, then its validators. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ValidationContext validate(Object form, WebContext.LocalWebContext context) {
        ValidationContext validation = new ValidationContext();
        for (Field field : fields(form.getClass())) {
            PojoFormElement element = field.getAnnotation(PojoFormElement.class);
            if (element == null) continue;
            Object value = read(field, form);
            if (element.required() && isEmpty(value)) {
                validation.add(field.getName(), ValidationResult.fail("validation.required"));
            }
            for (Class<? extends FormValueValidator> type : element.validators()) {
                validation.add(field.getName(), BeanUtils.instantiateClass(type).validate(form, field.getName(), value, context));
            }
        }
        return validation;
    }

    /**
     * The fields a save must not copy from the form onto the stored item: those not available,
     * and on an edit the password fields left empty (the stored password stays).
     */
    public static String[] notCopied(Object form, boolean edit) {
        List<String> names = new ArrayList<>();
        for (FormField f : of(form.getClass())) {
            if (!f.available || (edit && f.type.equals("password") && isEmpty(read(f.field, form)))) names.add(f.name);
        }
        return names.toArray(new String[0]);
    }

    private static boolean isEmpty(Object value) {
        return value == null || (value instanceof String && ((String) value).isBlank());
    }

    private static Object read(Field field, Object bean) {
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, bean);
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && result.stream().noneMatch(r -> r.getName().equals(f.getName()))) own.add(f);
            }
            result.addAll(0, own);
        }
        return result;
    }

    private static String typeOf(Field field) {
        Class<?> t = field.getType();
        PojoFormElement element = field.getAnnotation(PojoFormElement.class);
        if (element != null && element.dataProvider() != DataProvider.class) return "select";
        if (field.getName().equals("id")) return "hidden";
        if (t == Boolean.class || t == boolean.class) return "checkbox";
        if (Number.class.isAssignableFrom(t) || (t.isPrimitive() && t != char.class)) return "number";
        if (Date.class.isAssignableFrom(t)) return "date";
        if (field.getName().toLowerCase().contains("password")) return "password";
        return "text";
    }
}
