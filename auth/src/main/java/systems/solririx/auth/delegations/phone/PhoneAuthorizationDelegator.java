/*
 * Handles sign-in and sign-up with one-time SMS codes, on top of the default authorization
 * delegator. Requests create or reuse a six-digit code, stored per login and type with an expiry,
 * and send it through TwillioClient only when SMS sending is enabled. authorize accepts a login
 * only when its code matches an unexpired stored one, then loads the user and scope and hands
 * token issuing to SimplePhoneAuthorization. Registration runs in two calls: requestRegistration
 * stores a disabled TempAccount holding the code, and register checks the submitted code, sets a
 * random password, registers through the superclass and enables the TempAccount. refreshToken
 * re-enters authorize with isRefreshAuth set so that the code check is skipped, and password
 * change and recovery are always refused.
 */
package systems.solririx.auth.delegations.phone;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.TwillioClient;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.config.AuthorizeResponse;
import systems.solririx.auth.delegations.simple.DefaultAuthorizationDelegator;
import systems.solririx.auth.delegations.simple.SimplePhoneAuthorization;
import systems.solririx.auth.entity.RefreshToken;
import systems.solririx.auth.exception.PhoneAuthorizationCodeException;
import systems.solririx.auth.form.ChangePasswordForm;
import systems.solririx.auth.form.RegistrationForm;
import systems.solririx.auth.model.PhoneAuthorizationCodes;
import systems.solririx.auth.model.TempAccount;
import systems.solririx.auth.repository.PhoneAuthorizationCodeRepo;
import systems.solririx.auth.repository.TempAccountRepo;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.service.LoginPasswordService;
import systems.solririx.auth.service.PhoneAuthorizationCodeService;
import systems.solririx.auth.service.ProfilePageService;
import systems.solririx.auth.service.RefreshTokenService;
import systems.solririx.auth.service.TempAccountService;
import systems.solririx.auth.util.PasswordService;
import systems.solririx.shared.config.WebContext.LocalWebContext;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.exceptions.StatusException;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.scopes.service.ScopeService;
import systems.solririx.shared.servers.providers.ServerTypeProvider;
import systems.solririx.shared.servers.repository.ServerConfigRepo;

/**
 * Timing settings come from context.getEnv, each with a default: code lifetime, temp account
 * lifetime and resend delay.
 */
public class PhoneAuthorizationDelegator extends DefaultAuthorizationDelegator {

    final private static Logger log = LoggerFactory.getLogger(PhoneAuthorizationDelegator.class);

    /**
     * Value that the AUTH_TYPE request header must equal for shouldAuthorize to pick this
     * delegator.
     */
    public static final String AUTH_TYPE_PHONE = "phone";



    /**
     * For a fresh login the password field carries the SMS code. The stored code must match the
     * login and code and have an expiry later than now, otherwise AuthorizationFailedException is
     * thrown with the submitted value.
     */
    @Override
    public AuthorizeResponse authorize(HttpServletRequest request, LoginPassword password, LocalWebContext context, boolean isRefreshAuth) {


        // a refresh carries the stored login (its refresh token was checked), not an SMS code
        if (!isRefreshAuth) context
                .getBean(PhoneAuthorizationCodeRepo.class)
                .filteredFirst(
                        context
                                .getDataFilterProvider()
                                .eq("login", password.getLogin())
                                .and(context.getDataFilterProvider().eq("code", password.getPassword()))
                                .and(context.getDataFilterProvider().greater("expiryDate", new Date()))
                )
                .orElseThrow(() -> new AuthorizationFailedException(password.getPassword()))
        ;

        // The user must exist under the same login, which for this delegator is the phone number.
        UserData userData = context
                        .getBean(UserDataRepository.class)
                        .filteredFirst(
                                context
                                        .getDataFilterProvider()
                                        .eq("login", password.getLogin())

                        )
                        .orElseThrow(() -> ItemNotFoundException.fromId(password.getLogin()));


        // The scope is taken from the AUTH_SCOPE request header and resolved against this user's
        // id.
        ScopeModel scope = context
                .getBean(ScopeService.class)
                .findByName(request.getHeader("AUTH_SCOPE"), userData.getId(),true);

        // The blocked check runs after the code check, so a blocked user with a valid code is
        // still rejected.
        if(userData.getBlocked()) {
            throw new AuthorizationFailedException("global.app.user_blocked");
        }

        // Token creation is delegated, with this method's isRefreshAuth passed through and false
        // given as the second argument of AuthorizeResponse.of.
        return AuthorizeResponse.of(new SimplePhoneAuthorization().authorize(password, context, scope, isRefreshAuth), false);
    }

    /**
     * Order matters: token, then the non-deleted user it names, then the scope, then token
     * validation against that scope, and only then new tokens through authorize.
     */
    @Override
    public AuthorizeResponse refreshToken(HttpServletRequest request, String refreshToken, LocalWebContext context) {


        RefreshToken token = context
                .getBean(RefreshTokenService.class)
                .findByToken(refreshToken);

        ProfilePageService profilePageService = context
                .getBean(ProfilePageService.class);
        // Only users matching the not-deleted query qualify, so a refresh token of a deleted user
        // fails with ItemNotFoundException.
        UserData user = profilePageService
                .filteredFirst(profilePageService.getFilterImpl().id(token.getUserDataId()).and(profilePageService.getNotDeletedQuery()))
                .orElseThrow(() -> ItemNotFoundException.fromId(token.getUserDataId()));


        ScopeModel scope = context
                .getBean(ScopeService.class)
                .findByName(request.getHeader("AUTH_SCOPE"), user.getId(),true);

        // Validation uses the scope of the current request, so it runs before any new token is
        // issued.
        context.getBean(RefreshTokenService.class).validateRefreshToken(token, scope);

        // Stored credentials hold no SMS code, so the following authorize call passes
        // isRefreshAuth as true to skip the code lookup.
        Optional<LoginPassword> lp = context.getBean(LoginPasswordService.class).findUserByLogin(user.getLogin());
        if(lp.isEmpty()) {
            throw ItemNotFoundException.fromId("Login Password not found: "+user.getLogin());
        }

        return this.authorize(request, lp.get(), context, true);

    }

    /**
     * A missing header or any value other than "phone" returns false. A matching header together
     * with an active LDAP server config throws instead of returning false, so phone sign-in is
     * refused outright while LDAP is active.
     */
    @Override
    public boolean shouldAuthorize(HttpServletRequest request, LocalWebContext context) {
        if(null == request.getHeader("AUTH_TYPE") || !AUTH_TYPE_PHONE.equals(request.getHeader("AUTH_TYPE"))){
            log.debug("Header AUTH-TYPE declares not to use DefaultAuthorizationDelegator");
            return false;
        }
        log.debug("Header AUTH-TYPE declares to use DefaultAuthorizationDelegator");

        // Looks for any server config that is both active and of LDAP type.
        var activeLdapServerConfig = context
                .getBean(ServerConfigRepo.class)
                .filteredFirst(
                        context
                                .getDataFilterProvider()
                                .eq("active", true)
                                .and(context.getDataFilterProvider().eq("type", ServerTypeProvider.LDAP))
                )
                .orElse(null);

        if(activeLdapServerConfig!=null)
            throw new AuthorizationFailedException("LDAP CONFIG is active. Default authorization is not possible");

        return true;
    }

    /**
     * The empty override turns off form validation for this delegator wherever the superclass
     * calls validateForm.
     */
    @Override
    protected void validateForm(RegistrationForm form, LocalWebContext context, ScopeModel scope, Long invitationId) {
        // no form validation for phone registration
    }

    /**
     * The form's email field carries the phone number used as the TempAccount login, and its
     * password field carries the SMS code. The comparison ignores case, and a mismatch gives HTTP
     * 400.
     */
    @Override
    public boolean register(RegistrationForm form, LocalWebContext context, ScopeModel scope, Long invitationId) {
        TempAccountService service = context.getBean(TempAccountService.class);
        TempAccount tempAccount = service
                .getRepository()
                .filteredFirst(context.getDataFilterProvider().eq("login", form.getEmail()))
                .orElseThrow(() -> ItemNotFoundException.fromId(form.getEmail()));

        if (tempAccount.getCode().equalsIgnoreCase(form.getPassword())) {

            // The user never types a password here. A random 15-character one fills both fields so
            // the superclass registration receives a matching pair.
            var newPwd = context.getBean(PasswordService.class).generateRandomPassword(15);
            form.setPassword(newPwd);
            form.setRepeatPassword(newPwd);

            // The TempAccount is enabled only after super.register returns. If registration
            // throws, it stays disabled.
            super.register(form, context, scope, invitationId);
            // account confirmed. Persist it
            tempAccount.setEnabled(true);
            service.save(tempAccount);
            return true;
        } else {
            throw new StatusException("user.not_verified.error", HttpStatus.BAD_REQUEST);
        }
    }

    @Override
    public boolean changePassword(HttpServletRequest req, LocalWebContext context, ChangePasswordForm changePasswordForm, ScopeModel scopeModel) {
        throw new AccessDeniedException("global.phone_authorization_is_not_able_to_change_password");
    }

    @Override
    public String forgetPassword(HttpServletRequest req, LocalWebContext context, String login) {
        throw new AccessDeniedException("global.phone_authorization_is_not_able_to_restore");
    }

    /**
     * Needs an existing scope named by AUTH_SCOPE whose rule allows phone operations, and an
     * unblocked user whose login is the phone number. Only after both checks is a code created or
     * reused.
     */
    @Override
    public boolean requestAuthorization(HttpServletRequest req, LocalWebContext context, String phoneNumber) {

        String scopeName = req.getHeader("AUTH_SCOPE");
        ScopeService scopeService = context.getBean(ScopeService.class);

        ScopeModel scopeModel = scopeService
                .getRepository()
                .filteredFirst(scopeService.getFilterImpl().eq("name", scopeName))
                .orElseThrow(() -> ItemNotFoundException.fromId(scopeName));

        if(scopeModel.getScopeRule() == null || !scopeModel.getScopeRule().getAllowPhoneOperations()){
            throw new AuthorizationFailedException("global.scope_does_not_allow_phone_operations");
        }
        UserData userData = context.getBean(UserDataRepository.class)
                .findByLogin(phoneNumber)
                .orElseThrow(
                ()->ItemNotFoundException.fromId(phoneNumber)
        );

        if(userData.getBlocked()){throw new AccessDeniedException("global.user_is_blocked");}

        // An unexpired code of type request_authorization for this login is returned again rather
        // than replaced.
        String code = createCode(phoneNumber, context,"request_authorization");

        // With SMS disabled the code is only stored, and the method still returns true.
        if (context.getBean(PhoneAuthorizationCodeService.class).isSendSmsEnabled())
            sendCode("request_authorization", code, userData, context);

        return true;
    }

    /**
     * Any TempAccount already stored under the number blocks a new request with HTTP 400. The
     * check filters on login only, not on expiry or the enabled flag.
     */
    @Override
    public boolean requestRegistration(HttpServletRequest req, LocalWebContext context, String phoneNumber) {

        validatePhoneRegistration(req, context, phoneNumber);

        TempAccountService serviceTempAccount = context.getBean(TempAccountService.class);

        if(serviceTempAccount.getRepository().exists(context.getDataFilterProvider().eq("login", phoneNumber)))
            throw new StatusException("global.app_request_was_already_done", HttpStatus.BAD_REQUEST);

        String code = createCode(phoneNumber, context,"request_registration");
        TempAccount account = new TempAccount();
        account.setLogin(phoneNumber);
        account.setCode(code);
        account.setEnabled(false);
        // The account lifetime defaults to 24 * 60 = 1440 minutes and is separate from the code's
        // default of 15 minutes.
        account.setExpiryDate(getAccountExpiry(context));

        serviceTempAccount.save(account);

        // This UserData is never saved. It only carries the login to sendCode as the destination
        // number.
        UserData data = new UserData();
        data.setLogin(phoneNumber);

        if (context.getBean(PhoneAuthorizationCodeService.class).isSendSmsEnabled())
            sendCode("request_registration", code, data, context);

        return true;
    }

    /**
     * Throttles resends before dispatching on type. The first unexpired code for the number, of
     * any type, counts: if it was last updated at minute 0 and the delay is the default 3, a
     * resend before minute 3 is refused.
     */
    @Override
    public boolean resendCode(HttpServletRequest req, LocalWebContext context, String phoneNumber, String type) {


        PhoneAuthorizationCodeRepo repo = context
                .getBean(PhoneAuthorizationCodeRepo.class);
        PhoneAuthorizationCodes phoneAuthorizationCode = repo.filteredFirst(context
                .getDataFilterProvider().eq("login", phoneNumber).and(context.getDataFilterProvider().greater("expiryDate", new Date())))
                .orElse(null);
        if (Objects.nonNull(phoneAuthorizationCode)){
            Date codeResendTime = getCodeResendTime(phoneAuthorizationCode.getUpdated(), context);
            Date now = new Date();
            if(now.before(codeResendTime)){
           throw new PhoneAuthorizationCodeException("resend.code.failed.insufficient.time.since.last.send");
         }
        }
        if("request_authorization".equals(type)){
            return requestAuthorization(req, context, phoneNumber);
        }else if("request_registration".equals(type)){
            // A registration resend repeats the scope, country and existing-user checks, then
            // writes the current code into the stored TempAccount so that register compares
            // against it.
            validatePhoneRegistration(req, context, phoneNumber);
            TempAccount account = context.getBean(TempAccountService.class).findByLogin(phoneNumber);
            String code = createCode(phoneNumber, context, "request_registration");
            account.setCode(code);
            context.getBean(TempAccountRepo.class).save(account);
            UserData data = new UserData();
            data.setLogin(phoneNumber);
            if (context.getBean(PhoneAuthorizationCodeService.class).isSendSmsEnabled())
                sendCode("request_registration", code, data, context);
            return true;
        }
            // Any type other than the two request strings is rejected.
            throw new PhoneAuthorizationCodeException("unsupported.type: "+type);

    }

    /**
     * The type argument does not affect sending. The text comes from getMessage and goes to the
     * user's login as the phone number.
     */
    public void sendCode(String type, String code, UserData userData, LocalWebContext context) {
        new TwillioClient(context.getWebContext()).send(getMessage(code, userData, context), userData.getLogin());
    }

    /**
     * Only the code is used in the text. The other parameters are available to overriding
     * subclasses.
     */
    public String getMessage(String code, UserData userData, LocalWebContext context) {
        return "code is " + code;
    }

    /**
     * An unexpired code with the same login and type is reused: only its updated time changes,
     * which restarts the resend delay, while its expiry stays as it was. Otherwise a new six-digit
     * code drawn from the ten digits is stored with a fresh expiry.
     */
    public String createCode(String login, LocalWebContext context, String type) {
        PhoneAuthorizationCodeRepo repo = context
                .getBean(PhoneAuthorizationCodeRepo.class);
        PhoneAuthorizationCodes exisitng = repo.filteredFirst(context
                                .getDataFilterProvider().eq("login", login).and(context.getDataFilterProvider().greater("expiryDate", new Date())
                                        .and(context.getDataFilterProvider().eq("type", type))))
                .orElseGet(PhoneAuthorizationCodes::new);
        // A null id marks the unsaved object supplied by orElseGet, meaning no matching code
        // exists.
        if (exisitng.getId() != null) {
            exisitng.setUpdated(new Date());
            repo.save(exisitng);
            return exisitng.getCode();
        }
        exisitng.setCode(PasswordService.generateRandomKey(6, "0123456789"));
        exisitng.setExpiryDate(getExpireDate(context));
        exisitng.setLogin(login);
        exisitng.setUpdated(new Date());
        exisitng.setType(type);
        repo.save(exisitng);
        return exisitng.getCode();
    }

    /**
     * Defaults to 15 minutes from now. A code created at minute 0 passes authorize until minute
     * 15, because the filter needs expiryDate later than the current time.
     */
    public Date getExpireDate(LocalWebContext context) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, context.getEnv("global.app.phone_sms_duration_in_minutes", 15));
        return calendar.getTime();
    }

    public Date getAccountExpiry(LocalWebContext context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MINUTE, context.getEnv("global.app.temp.account.expiry.duration", 24 * 60));
        return calendar.getTime();
    }
    /**
     * The delay counts from the given time, the code's last update, not from now.
     */
    public Date getCodeResendTime(Date date, LocalWebContext context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, context.getEnv("global.app.phone.code.resend.delay.minutes", 3));
        return calendar.getTime();
    }

    /**
     * The trimmed number exists only inside this method. Callers keep using the value they passed
     * in.
     */
    private void validatePhoneRegistration(HttpServletRequest req, LocalWebContext context, String phoneNumber){
        phoneNumber = phoneNumber.trim();
        String scopeName = req.getHeader("AUTH_SCOPE");
        ScopeService scopeService = context.getBean(ScopeService.class);

        ScopeModel scopeModel = scopeService
                .getRepository()
                .filteredFirst(scopeService.getFilterImpl().eq("name", scopeName))
                .orElseThrow(() -> ItemNotFoundException.fromId(scopeName));
        // All three conditions are required: a rule exists, phone operations are allowed, and
        // registration is allowed.
        if(scopeModel.getScopeRule() == null || !scopeModel.getScopeRule().getAllowPhoneOperations() ||
                !scopeModel.getScopeRule().getRegistrationAllowed()){
            throw new AuthorizationFailedException("global.scope_does_not_allow_phone_operations_to_register");
        }
        // The setting lists number prefixes separated by whitespace, and "*" or an empty value
        // disables the check. With "+1 +44", a number starting "+447" passes and one starting
        // "+33" is refused.
        String allowedCountryCodes = context.getEnv("global.app.allowed.country.codes.for.registration", "*");
        if (!allowedCountryCodes.equals("*") && !allowedCountryCodes.isEmpty()) {
            boolean isAllowed = Arrays.stream(allowedCountryCodes.split("\\s+"))
                    .anyMatch(phoneNumber::startsWith);
            if (!isAllowed) {
                throw new AccessDeniedException("global.registration_not_allowed_for_country_code");
            }
        }

        // Registration is refused when a user already exists with this number as login.
        UserData userData = context.getBean(UserDataRepository.class)
                .findByLogin(phoneNumber)
                .orElse(null);
        if(userData!=null){
            throw new AccessDeniedException("global.user_is_already_registered");
        }
    }


}
