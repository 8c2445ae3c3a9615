/*
 * Reads phone codes through the repository and filter that the base class sets up from the
 * annotation, keyed by the login column, and reads an on/off setting from the web context.
 */
package systems.solririx.auth.service;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import systems.solririx.auth.model.PhoneAuthorizationCodes;
import systems.solririx.auth.repository.PhoneAuthorizationCodeRepo;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.postgres.service.PaginationService;

/** The codes sent by SMS to phones, and whether SMS are sent at all (global.app.phone.sms.enabled). */
@Service
@DataRetrieverDescription(model = PhoneAuthorizationCodes.class, form = PhoneAuthorizationCodes.class, repo = PhoneAuthorizationCodeRepo.class)
public class PhoneAuthorizationCodeService extends PaginationService<PhoneAuthorizationCodes> {

    /**
     * The context is the only dependency; repository and filter access come from the base class.
     */
    public PhoneAuthorizationCodeService(WebContext context) {
        super(context);
    }

    public boolean isSendSmsEnabled() {
        // Defaults to true, so SMS stays on unless the property is set to false.
        return getContext().getEnv("global.app.phone.sms.enabled", Boolean.TRUE);
    }

    /** The code last sent to the phone; ItemNotFoundException when none was sent. */
    public String getLastCodeByPhoneNumber(String login) {
        // Filters on login, asks for a single-row page sorted by updated newest first, and maps
        // that row to its code, so the most recently updated code wins; an empty page throws with
        // the login as the id.
        return getRepository().filteredData(getFilterImpl().eq("login", login), PageRequest.of(0, 1, Sort.by(Sort.Direction.DESC, "updated")))
                .stream().findFirst().map(PhoneAuthorizationCodes::getCode).orElseThrow(() -> ItemNotFoundException.fromId(login));
    }
}
