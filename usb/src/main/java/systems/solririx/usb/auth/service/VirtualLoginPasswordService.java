/*
 * Manages extra generated credentials that belong to the current user. create builds a random
 * login and password, then stores the hash with the plain text alongside and viewed false.
 * markViewed later sets viewed and drops the plain text. find limits every list query to rows
 * whose userDataId is the current user.
 */
package systems.solririx.usb.auth.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.repository.QueryCase;
import systems.solririx.shared.service.AddEditFormService;
import systems.solririx.shared.service.PaginationService;
import systems.solririx.usb.auth.entity.VirtualLoginPassword;
import systems.solririx.usb.auth.entity.VirtualLoginPasswordForm;
import systems.solririx.usb.auth.repository.VirtualLoginPasswordRepo;
import systems.solririx.usb.auth.util.PasswordService;

/** Virtual logins of the current user: generated, shown once, then only listed. */
@Service
@DataRetrieverDescription(model = VirtualLoginPassword.class, form = VirtualLoginPasswordForm.class, repo = VirtualLoginPasswordRepo.class)
public class VirtualLoginPasswordService extends PaginationService<VirtualLoginPassword> implements AddEditFormService<VirtualLoginPassword> {
    /**
     * Length of the generated plain password; the login is generated separately with 10
     * characters.
     */
    public static final int PASSWORD_LENGTH = 12;

    public VirtualLoginPasswordService(WebContext context) {
        super(context);
    }

    /** A new active virtual login of the current user, with a random login and password. */
    public VirtualLoginPassword create() {
        PasswordService passwords = getBean(PasswordService.class);
        String plain = passwords.generateRandomPassword(PASSWORD_LENGTH);
        VirtualLoginPassword item = new VirtualLoginPassword();
        item.setLogin(passwords.generateRandomUsername());
        // password holds the hash, checked like any other login, while plainPassword keeps the
        // text on the item until markViewed clears it.
        item.setPassword(passwords.toPassword(plain));
        item.setPlainPassword(plain);
        item.setIsActive(true);
        item.setViewed(false);
        item.setUserDataId(getCurrentUser());
        return save(item);
    }

    /** The list page shows the current user's virtual logins only. */
    @Override
    @SuppressWarnings("unchecked")
    public Page<VirtualLoginPassword> find(Specification<VirtualLoginPassword> specification, Integer size, Sort sort, Integer page) {
        Specification<VirtualLoginPassword> own = QueryCase.equalsOf("userDataId", getCurrentUser()).specification();
        // A null filter becomes the owner filter alone; otherwise both must hold, so a filter on
        // another user's id yields an empty page rather than that user's rows.
        return super.find(specification == null ? own : own.and(specification), size, sort, page);
    }

    /** After the one display: marked viewed, the plain password forgotten. */
    public VirtualLoginPassword markViewed(VirtualLoginPassword item) {
        item.setViewed(true);
        item.setPlainPassword(null);
        return save(item);
    }
}
