/*
 * Holds the fields of a Subscription for the generic form and list views; name, price and
 * durationInDays must be filled in.
 */
package systems.solririx.usb.auth.entity;

import lombok.Data;

import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.PojoFormElement;
import systems.solririx.shared.pojo_view.PojoListView;

@Data
@PojoListView
public class SubscriptionForm implements DefaultForm {
    private Long id;

    @PojoFormElement(required = true)
    private String name;

    private String description;

    @PojoFormElement(required = true)
    private Long price;

    @PojoFormElement(required = true)
    private Integer durationInDays;

    private Boolean active;

    private Boolean allowMultiplePurchases;
}
