package systems.solririx.auth.form;

import lombok.Data;

import systems.solririx.shared.postgres.form.DefaultForm;

/**
 * Something on sale for a number of days.
 */
@Data
public class SubscriptionForm implements DefaultForm {
    private Long id;
    private String name;
    private String description;
    private Long price;
    private Integer durationInDays;
    private Boolean active;
    private Boolean allowMultiplePurchases;
}
