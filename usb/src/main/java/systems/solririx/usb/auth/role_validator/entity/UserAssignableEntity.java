/*
 * Base for entities owned by a user: userDataId is the persisted owner key, while userData is a
 * transient loaded object. Setting userData also copies its id into userDataId, which keeps the
 * two aligned.
 */
package systems.solririx.usb.auth.role_validator.entity;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.pojo_view.PojoViewField;
import systems.solririx.usb.auth.client.entity.UserData;

@Data
@MappedSuperclass
@EqualsAndHashCode(callSuper = false)
public abstract class UserAssignableEntity extends BaseEntity {

    @PojoViewField(visible = false, searchable = false)
    private Long userDataId;

    @Transient
    @PojoViewField(visible = false, searchable = false)
    private UserData userData;

    public void setUserData(UserData data) {
        this.userData = data;
        // Passing null clears only the transient object; the stored userDataId keeps its previous
        // value.
        if (data == null)
            return;
        this.userDataId = data.getId();
    }

}
