/*
 * Describes a role bound to an optional scope, shown in a searchable list with an id column and
 * edited through a form. Annotations drive validation, checkbox and object-chooser search widgets,
 * and conversion of the scope id through the scope service. asValue builds a text key from role
 * and scope.
 */
package systems.solririx.auth.form;

import lombok.Data;
import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.auth.validators.UniqueRoleScopeValidator;
import systems.solririx.shared.annotations.ObjectByIdPresentation;
import systems.solririx.shared.annotations.Validation;
import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.Checkable;
import systems.solririx.shared.pojo_form.PojoFormElement;
import systems.solririx.shared.pojo_view.UIAction;
import systems.solririx.shared.pojo_view.list.PojoListView;
import systems.solririx.shared.pojo_view.list.PojoListViewField;
import systems.solririx.shared.pojo_view.list.Remote;
import systems.solririx.shared.utils.bean_copier.DataTransformer;
import systems.solririx.shared.utils.bean_copier.IdToObjectTransformer;
import systems.solririx.shared.validation.ValueNotEmptyValidator;

@PojoListView(showId = true, enableSearching = true, actions = {"download", "new", "settings"})
@Data
public class RoleForm implements DefaultForm {

    public final static String ROLE_ADMIN = "ROLE_ADMIN";
    public final static String ADMIN = "admin";
    @PojoFormElement(type = "hidden")
    private Long id;
    // Must be non-empty and pass the unique role-scope check.
    @Validation({ValueNotEmptyValidator.class, UniqueRoleScopeValidator.class})
    @PojoFormElement(required = true)
    @PojoListViewField(searchable = true)
    private String role;
    @PojoListViewField(searchable = true, remote = @Remote(searchType = "checkbox"))
    @PojoFormElement(type = "checkbox", checked = @Checkable(isCheckElement = true, checked = true))
    private Boolean autoApply;
    // Hidden from the list but still searchable there as a checkbox filter; the form starts it
    // checked.
    @PojoFormElement(type = "checkbox", checked = @Checkable(isCheckElement = true, checked = true))
    @PojoListViewField(visible = false, searchable = true, remote = @Remote(searchType = "checkbox"))
    private Boolean addToEveryUser;

    @PojoListViewField(searchable = true, remote = @Remote(searchType = "checkbox"))
    @PojoFormElement(type = "checkbox", checked = @Checkable(isCheckElement = true, checked = true))
    public Boolean autoApplyOnVirtualUser;


    // Holds only the scope id; the transformer maps between id and scope object with
    // AuthScopeService, and both the form and the list pick scopes by name from the auth/scope
    // fetcher.
    @ObjectByIdPresentation
    @DataTransformer(transFormWith = IdToObjectTransformer.class, additionalClass = AuthScopeService.class)
    @PojoFormElement(type = "object_chooser", remote = @Remote(fetcher = "auth/scope", searchType = "object_chooser", searchField = "name", searchName = "scope"))
    @PojoListViewField(type = "object_chooser", searchable = true,
            remote = @Remote(fetcher = "auth/scope", searchType = "object_chooser", searchField = "name", searchName = "scope"))
    private Long scope;

    // This is a list-only column rather than data, rendering edit and delete buttons, with delete
    // allowed on several selected rows.
    @PojoFormElement(visible = false, required = false)
    @PojoListViewField(searchable = false, sortable = false, showContent = false, actions = {
            @UIAction(component = "edit"),
            @UIAction(component = "delete", allowOnMultipleRows = true)
    })
    private Integer action;

    // Joins role and scope with a space. For example, role "editor" with scope 7 gives "editor 7",
    // and a null scope gives "editor undefined_scope".
    public String asValue() {
        String res = role;
        if (scope == null) {
            res += " undefined_scope";
        } else {
            res += " " + scope;
        }
        return res;
    }
}
