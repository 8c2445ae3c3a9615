/*
 * Holds one login-history record for the shared form and list-view machinery. The annotations
 * decide which fields the form shows, requires or hides, which ones the list can search, and how
 * the stored time is turned into text. Plain getters and setters carry the values, and asValue
 * gives the login as the record's display value. equals, hashCode and toString all cover the same
 * four fields, so two forms match only when id, time, authorization type and login all match.
 */
package systems.solririx.auth.form;

import systems.solririx.shared.pojo_form.PojoFormElement;
import systems.solririx.shared.pojo_view.list.PojoListView;
import systems.solririx.shared.pojo_view.list.PojoListViewField;
import systems.solririx.shared.pojo_view.list.Remote;
import systems.solririx.shared.postgres.form.DefaultForm;
import systems.solririx.shared.utils.bean_copier.DataTransformer;
import systems.solririx.shared.utils.bean_copier.DateAndStringConverter;

/**
 * The list view offers the download, new and settings actions for these records.
 */
@PojoListView(
    actions = {"download", "new", "settings"}
)
public class LoginHistoryForm implements DefaultForm {
    // Kept as a hidden form element and left out of the list-view field annotations.
    @SuppressWarnings("unused")
    @PojoFormElement(
        type = "hidden"
    )
    private Long id;
    // Shown as a date element with available set to false, and searchable in the list as a date on
    // the remote side; DataTransformer converts between the date and this text using the pattern
    // hours:minutes:seconds followed by day.month.year.
    @SuppressWarnings("unused")
    @PojoFormElement(
        type = "date",
        available = false
    )
    @PojoListViewField(
        searchable = true,
        type = "date",
        remote = @Remote(
            searchType = "date"
        )
    )
    @DataTransformer(
        transFormWith = DateAndStringConverter.class,
        params = {"HH:mm:ss dd.MM.yyyy"}
    )
    private String loginTime;
    // Required on the form and searchable in the list.
    @SuppressWarnings("unused")
    @PojoFormElement(
        required = true
    )
    @PojoListViewField(
        searchable = true
    )
    private String authorizationType;
    // Required and searchable like the authorization type; it is also the display value returned
    // by asValue.
    @SuppressWarnings("unused")
    @PojoFormElement(
        required = true
    )
    @PojoListViewField(
        searchable = true
    )
    private String login;

    public LoginHistoryForm() {
    }

    // Returns the login as it stands, null when none was set.
    public String asValue() {
        return this.login;
    }

    @Override
    public Long getId() {
        return this.id;
    }

    public String getLoginTime() {
        return this.loginTime;
    }

    public String getAuthorizationType() {
        return this.authorizationType;
    }

    public String getLogin() {
        return this.login;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setLoginTime(final String loginTime) {
        this.loginTime = loginTime;
    }

    public void setAuthorizationType(final String authorizationType) {
        this.authorizationType = authorizationType;
    }

    public void setLogin(final String login) {
        this.login = login;
    }

    // Compares the fields in the order id, login time, authorization type, login, and stops at the
    // first difference; a null field equals only a null field. Only LoginHistoryForm instances, or
    // subclasses that accept this one in canEqual, can be equal.
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof LoginHistoryForm)) {
            return false;
        } else {
            LoginHistoryForm other = (LoginHistoryForm)o;
            // Asks the other object as well, so a subclass that overrides canEqual to reject plain
            // forms keeps equals symmetric.
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object thisId = this.getId();
                Object otherId = other.getId();
                if (thisId == null) {
                    if (otherId != null) {
                        return false;
                    }
                } else if (!thisId.equals(otherId)) {
                    return false;
                }

                Object thisLoginTime = this.getLoginTime();
                Object otherLoginTime = other.getLoginTime();
                if (thisLoginTime == null) {
                    if (otherLoginTime != null) {
                        return false;
                    }
                } else if (!thisLoginTime.equals(otherLoginTime)) {
                    return false;
                }

                Object thisAuthorizationType = this.getAuthorizationType();
                Object otherAuthorizationType = other.getAuthorizationType();
                if (thisAuthorizationType == null) {
                    if (otherAuthorizationType != null) {
                        return false;
                    }
                } else if (!thisAuthorizationType.equals(otherAuthorizationType)) {
                    return false;
                }

                Object thisLogin = this.getLogin();
                Object otherLogin = other.getLogin();
                if (thisLogin == null) {
                    if (otherLogin != null) {
                        return false;
                    }
                } else if (!thisLogin.equals(otherLogin)) {
                    return false;
                }

                return true;
            }
        }
    }

    // A subclass that adds fields overrides this to return true only for its own type.
    protected boolean canEqual(final Object other) {
        return other instanceof LoginHistoryForm;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal forms hash alike. Each step multiplies by 59
        // and adds the field's hash, or 43 for null. With all four fields null the running value
        // goes 1*59+43 = 102, then 6061, 357642 and finally 21100921. Larger hashes wrap on int
        // overflow without error.
        int PRIME = 59;
        int result = 1;
        Object id = this.getId();
        result = result * PRIME + (id == null ? 43 : id.hashCode());
        Object loginTime = this.getLoginTime();
        result = result * PRIME + (loginTime == null ? 43 : loginTime.hashCode());
        Object authorizationType = this.getAuthorizationType();
        result = result * PRIME + (authorizationType == null ? 43 : authorizationType.hashCode());
        Object login = this.getLogin();
        result = result * PRIME + (login == null ? 43 : login.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, the login included, and shows a null field as "null".
        return "LoginHistoryForm(id=" + this.getId() + ", loginTime=" + this.getLoginTime() + ", authorizationType=" + this.getAuthorizationType() + ", login=" + this.getLogin() + ")";
    }
}
