/*
 * Form and list-view counterpart of Purchase, with the same fields except subscription and with no
 * JPA mapping. type, payed, due and id are marked as hidden form elements, so they are carried
 * along but not edited, while date defaults to construction time.
 */
package systems.solririx.usb.auth.entity;

import java.util.Date;

import lombok.Data;

import systems.solririx.shared.pojo_form.PojoFormElement;
import systems.solririx.shared.pojo_view.PojoListView;
import systems.solririx.usb.auth.role_validator.entity.UserAssignableEntity;

@Data
@PojoListView
public class PurchaseForm extends UserAssignableEntity {
    public static int PURCHASE_TYPE_SUBSCRIPTION = 1;

    private Boolean active;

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
