/*
 * Supplies the fixed choice of server types for forms, and turns a stored type number back into
 * its label for lists; convert searches the same list that getItems builds.
 */
package systems.solririx.usb.auth.data_providers;

import java.util.ArrayList;
import java.util.Objects;

import org.springframework.ui.Model;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.pojo_form.DataProvider;
import systems.solririx.shared.pojo_form.ItemValue;
import systems.solririx.shared.pojo_view.DefaultDataConverter;

public class ServerTypeProvider implements DataProvider<String>, DefaultDataConverter<Long, String> {
    public static final Long LDAP = 1L;
    public static final Long FILE_STORAGE = 0L;

    public ArrayList<ItemValue<String>> getItems(Model model, WebContext.LocalWebContext context){
        ArrayList<ItemValue<String>> data = new ArrayList<>();
        data.add(new ItemValue("FILE_STORAGE", FILE_STORAGE));
        data.add(new ItemValue("LDAP", LDAP));
        return data;
    }

    @Override
    public String convert(Long object, String field, WebContext.LocalWebContext ctx) {
        // A null model is harmless because getItems reads neither argument. Example: 1 gives
        // "LDAP" and 0 gives "FILE_STORAGE", while an unknown 5 falls through to "5" and null to
        // "null".
        var items = getItems(null, ctx);
        for (var value : items){
            if (Objects.equals(value.getValue(), object))return String.valueOf(value.getLabel());
        }
        return String.valueOf(object);
    }
}
