/*
 * Offers the four user registration states as label and Long value pairs for forms that pick a
 * status.
 */
package systems.solririx.auth.provider;

import java.util.ArrayList;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.pojo_form.DataProvider;
import systems.solririx.shared.pojo_form.ItemValue;

public class UserStatusProvider implements DataProvider<Long> {

    /**
     * Codes run from 0 to 3, and each label in getItems is the constant's own name.
     */
    public final static Long REGISTERED_AND_VERIFIED = 0L;
    public final static Long REGISTERED_NOT_VERIFIED = 1L;
    public final static Long NOT_REGISTERED = 2L;
    public final static Long REGISTERED_NO_VERIFICATION_REQUIRED = 3L;

    @Override
    public ArrayList<ItemValue<Long>> getItems(WebContext.LocalWebContext context) {
        var data = new ArrayList<ItemValue<Long>>();
        data.add(new ItemValue<Long>("REGISTERED_AND_VERIFIED", REGISTERED_AND_VERIFIED));
        data.add(new ItemValue<Long>("REGISTERED_NOT_VERIFIED", REGISTERED_NOT_VERIFIED));
        data.add(new ItemValue<Long>("NOT_REGISTERED", NOT_REGISTERED));
        data.add(new ItemValue<Long>("REGISTERED_NO_VERIFICATION_REQUIRED", REGISTERED_NO_VERIFICATION_REQUIRED));
        return data;
    }


}
