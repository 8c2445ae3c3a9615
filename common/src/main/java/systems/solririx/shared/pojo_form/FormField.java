package systems.solririx.shared.pojo_form;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

import systems.solririx.shared.config.WebContext;

/** One field of a form class as the generic pages render it, read from the class and its annotations. */
public class FormField {
    private final String name;
    private final String type;
    private final boolean required;

    public FormField(String name, String type, boolean required) {
        this.name = name;
        this.type = type;
        this.required = required;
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

    /** The visible instance fields of the class, superclasses first. */
    public static List<FormField> of(Class<?> formClass) {
        List<FormField> fields = new ArrayList<>();
        for (Field field : fields(formClass)) {
            PojoFormElement element = field.getAnnotation(PojoFormElement.class);
            if (element != null && !element.visible()) continue;
            String type = element == null || element.type().isEmpty() ? typeOf(field) : element.type();
            fields.add(new FormField(field.getName(), type, element != null && element.required()));
        }
        return fields;
    }

    /** Runs the validators of every field of the form. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ValidationContext validate(Object form, WebContext.LocalWebContext context) {
        ValidationContext validation = new ValidationContext();
        for (Field field : fields(form.getClass())) {
            PojoFormElement element = field.getAnnotation(PojoFormElement.class);
            if (element == null) continue;
            for (Class<? extends FormValueValidator> type : element.validators()) {
                ReflectionUtils.makeAccessible(field);
                FormValueValidator validator = BeanUtils.instantiateClass(type);
                ValidationResult result = validator.validate(form, field.getName(), ReflectionUtils.getField(field, form), context);
                if (result != null && !result.isPassed()) {
                    validation.setContainsErrors(true);
                    validation.getData().computeIfAbsent(field.getName(), k -> new ArrayList<>()).add(result);
                }
            }
        }
        return validation;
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
        if (field.getName().equals("id")) return "hidden";
        if (t == Boolean.class || t == boolean.class) return "checkbox";
        if (Number.class.isAssignableFrom(t) || (t.isPrimitive() && t != char.class)) return "number";
        if (Date.class.isAssignableFrom(t)) return "date";
        if (field.getName().toLowerCase().contains("password")) return "password";
        return "text";
    }
}
