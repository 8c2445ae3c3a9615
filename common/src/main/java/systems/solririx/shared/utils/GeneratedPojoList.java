/*
 * Builds, by reflection over a form class, the data a generic list page needs: list-level flags
 * from a class annotation, then one Element per instance field found in the class and its
 * superclasses. Each Element merges up to three field annotations into flat values and maps,
 * applying a default wherever an annotation is absent. The page can then read plain getters
 * instead of annotations. All values are set while of() runs.
 */
package systems.solririx.shared.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import systems.solririx.shared.pojo_form.FormField;
import systems.solririx.shared.pojo_form.PojoFormElement;
import systems.solririx.shared.pojo_view.PojoViewField;
import systems.solririx.shared.pojo_view.UIAction;
import systems.solririx.shared.pojo_view.list.PojoListView;
import systems.solririx.shared.pojo_view.list.PojoListViewField;
import systems.solririx.shared.pojo_view.list.Remote;

/**
 * The description of a generic list and its form, read from the form class: the list's actions,
 * whether it shows ids and can be searched (@PojoListView of either package), and each field with
 * its form element (@PojoFormElement) and list column (@PojoListViewField or @PojoViewField).
 */
public class GeneratedPojoList {
    private List<String> actions = new ArrayList<>();
    private boolean showId;
    private boolean enableSearching;
    private List<Element> fields = new ArrayList<>();

    /**
     * Reads a form class into a new description. A class with neither list annotation keeps an
     * empty action list and both flags false.
     */
    public static GeneratedPojoList of(Class<?> formClass) {
        GeneratedPojoList list = new GeneratedPojoList();
        PojoListView view = formClass.getAnnotation(PojoListView.class);
        systems.solririx.shared.pojo_view.PojoListView pageView = formClass.getAnnotation(systems.solririx.shared.pojo_view.PojoListView.class);
        // The list-package annotation wins when both are present; the page-package one is read
        // only without it.
        if (view != null) {
            list.actions = Arrays.asList(view.actions());
            list.showId = view.showId();
            list.enableSearching = view.enableSearching();
        } else if (pageView != null) {
            list.actions = Arrays.asList(pageView.actions());
            list.showId = pageView.showId();
            list.enableSearching = pageView.enableSearching();
        }
        // Maps each field name to its form input type as FormField reports it. A field FormField
        // does not report falls back to "hidden" below.
        Map<String, String> types = new LinkedHashMap<>();
        FormField.of(formClass).forEach(f -> types.put(f.getName(), f.getType()));
        // Walks from the class itself up to, but not including, Object, so inherited fields come
        // after the class's own.
        for (Class<?> c = formClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields are skipped. A name already taken by a subclass field is not added
                // again, so a subclass field hides the superclass field of the same name.
                if (Modifier.isStatic(field.getModifiers()) || list.fields.stream().anyMatch(e -> e.name.equals(field.getName()))) continue;
                list.fields.add(new Element(field, types.getOrDefault(field.getName(), "hidden")));
            }
        }
        return list;
    }

    /** One field of the form: how the form shows it and how the list shows it. */
    public static class Element {
        private final String name;
        private final String type;
        private final boolean required;
        private final boolean available;
        private final boolean visible;
        private final boolean searchable;
        private final boolean sortable;
        private final boolean showContent;
        private final boolean checked;
        private final Map<String, String> remote = new LinkedHashMap<>();
        private final List<Map<String, Object>> actions = new ArrayList<>();

        Element(Field field, String formType) {
            PojoFormElement form = field.getAnnotation(PojoFormElement.class);
            PojoListViewField column = field.getAnnotation(PojoListViewField.class);
            PojoViewField pageColumn = field.getAnnotation(PojoViewField.class);
            name = field.getName();
            // A non-empty column type overrides the form type. For example, a "text" form field
            // whose column type is "date" gets "date".
            type = column != null && !column.type().isEmpty() ? column.type() : formType;
            required = form != null && form.required();
            available = form == null || form.available();
            checked = form != null && form.checked().checked();
            // Without either column annotation a field is visible, sortable and shows its content,
            // but is not searchable. @PojoViewField counts only for visible and searchable, and
            // only when @PojoListViewField is absent.
            visible = column != null ? column.visible() : pageColumn == null || pageColumn.visible();
            searchable = column != null ? column.searchable() : pageColumn != null && pageColumn.searchable();
            sortable = column == null || column.sortable();
            showContent = column == null || column.showContent();
            // The column's remote source is preferred when set, then the form's; with neither, the
            // remote map stays empty.
            Remote source = column != null && isSet(column.remote()) ? column.remote() : form != null && isSet(form.remote()) ? form.remote() : null;
            if (source != null) {
                remote.put("fetcher", source.fetcher());
                remote.put("searchType", source.searchType());
                remote.put("searchField", source.searchField());
                remote.put("searchName", source.searchName());
            }
            // Only @PojoListViewField contributes row actions; each becomes a map of component and
            // allowOnMultipleRows.
            if (column != null) {
                for (UIAction action : column.actions()) {
                    Map<String, Object> a = new LinkedHashMap<>();
                    a.put("component", action.component());
                    a.put("allowOnMultipleRows", action.allowOnMultipleRows());
                    actions.add(a);
                }
            }
        }

        /**
         * A Remote counts as set when any of its four strings is non-empty, because their
         * concatenation is empty only when all four are.
         */
        private static boolean isSet(Remote r) {
            return !(r.fetcher() + r.searchType() + r.searchField() + r.searchName()).isEmpty();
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

        public boolean isAvailable() {
            return available;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isSearchable() {
            return searchable;
        }

        public boolean isSortable() {
            return sortable;
        }

        public boolean isShowContent() {
            return showContent;
        }

        public boolean isChecked() {
            return checked;
        }

        public Map<String, String> getRemote() {
            return remote;
        }

        public List<Map<String, Object>> getActions() {
            return actions;
        }
    }

    public List<String> getActions() {
        return actions;
    }

    public boolean isShowId() {
        return showId;
    }

    public boolean isEnableSearching() {
        return enableSearching;
    }

    public List<Element> getFields() {
        return fields;
    }
}
