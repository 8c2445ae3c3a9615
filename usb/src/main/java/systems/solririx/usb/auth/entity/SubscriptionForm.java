package systems.solririx.usb.auth.entity;

import lombok.Data;

import systems.solririx.shared.entity.DefaultForm;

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
