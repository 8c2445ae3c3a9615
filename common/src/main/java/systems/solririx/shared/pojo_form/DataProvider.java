package systems.solririx.shared.pojo_form;

import java.util.List;

import org.springframework.ui.Model;

import systems.solririx.shared.config.WebContext;

/**
 * Supplies the options of a select field. Implementations override one of the two forms; each
 * default calls the other.
 */
public interface DataProvider<T> {
    default List<ItemValue<T>> getItems(Model model, WebContext.LocalWebContext context) {
        return getItems(context);
    }

    default List<ItemValue<T>> getItems(WebContext.LocalWebContext context) {
        return getItems(null, context);
    }
}
