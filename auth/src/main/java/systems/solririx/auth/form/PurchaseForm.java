/*
 * Holds one user purchase for list display, with its type, dates, shop id, price and due amount;
 * type, payment date, due and id are marked as hidden form elements.
 */
package systems.solririx.auth.form;

import java.util.Date;

import lombok.Data;
import systems.solririx.shared.model.UserAssignableEntity;
import systems.solririx.shared.pojo_form.PojoFormElement;
import systems.solririx.shared.pojo_view.list.PojoListView;

@PojoListView
@Data
public class PurchaseForm extends UserAssignableEntity {

    /**
     * This is not final, so a reassignment changes the default type of every form created
     * afterwards.
     */
    public static int PURCHASE_TYPE_SUBSCRIPTION = 1;

    private Boolean active;
    /**
     * Defaults to the moment the form object is constructed.
     */
    private Date date = new Date();
    @PojoFormElement(type = "hidden")
    private int type = PURCHASE_TYPE_SUBSCRIPTION;
    @PojoFormElement(type = "hidden")
    private Date payed;

    private Long purchaseShopId;
    private Long purchasePrice;

    @PojoFormElement(type = "hidden")
    private Long due;

    @PojoFormElement(type = "hidden")
    private Long id;
}
