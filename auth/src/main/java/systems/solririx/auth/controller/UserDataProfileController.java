package systems.solririx.auth.controller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.client.entity.UserDataForm;
import systems.solririx.auth.entity.UserInScopeModel;
import systems.solririx.auth.provider.UserStatusProvider;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.auth.service.LoginPasswordService;
import systems.solririx.auth.service.ProfilePageService;
import systems.solririx.auth.service.UserInScopeService;
import systems.solririx.auth.validators.UserDataChecker;
import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.Id;
import systems.solririx.shared.annotations.security.Secured;
import systems.solririx.shared.annotations.security.SelfOnlyRole;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.items.magic.MagicRequest;
import systems.solririx.shared.exceptions.DeleteNotPossibleException;
import systems.solririx.shared.exceptions.ItemDoesNotContainsIdValueException;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.exceptions.TransformException;
import systems.solririx.shared.exceptions.UnmodifiedItemSaveAttemptException;
import systems.solririx.shared.pages.CustomPage;
import systems.solririx.shared.postgres.controller.EditItemController;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.scopes.model.ScopeRuleModel;
import systems.solririx.shared.scopes.service.ScopeService;
import systems.solririx.shared.utils.ApplicationContext;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

/**
 * <p>
 * UserDataProfileController
 * </p>
 * <p>
 * Controller for managing user profile data.
 * This controller provides APIs for reading, updating and deleting
 * user profile information, as well as listing users of a scope and checking user statuses.
 * </p>
 *
 */
@RestController
@CrossOrigin("*")
@Secured
@RequestMapping("/api/v2/auth/profile")
@WebFormsSupport(ProfilePageService.class)
public class UserDataProfileController extends ApplicationContext
        implements EditItemController<UserData, UserDataForm> {

    public UserDataProfileController(WebContext context) {
        super(context);
    }

    /**
     * Sets the profile photo of the user profile to the given URL.
     *
     * @param url       The URL or path to the photo to be associated with the profile
     * @param profileId The unique identifier of the user profile
     * @return The updated UserData object with the new profile picture reference
     */
    @PostMapping("/update/photo/{id}")
    @WithRole
    public UserData updatePhoto(@RequestParam("url") String url, @PathVariable("id") Long profileId) {
        return getBean(ProfilePageService.class).savePhoto(profileId, url);
    }

    /**
     * Retrieves a list of user data profiles filtered by scope name and optionally by time.
     * This endpoint can be used to synchronize user data across scopes based on last update timestamps.
     *
     * @param scopeName The name of the scope to filter users by
     * @param time      Optional timestamp to filter users updated at or after this time
     * @return List of UserDataForm objects matching the scope and time criteria
     */
    @WithRole("ROLE_SYNC")
    @GetMapping("/all/scope/{name}")
    public List<UserDataForm> findByScope(@PathVariable("name") String scopeName,
                                          @RequestParam(value = "time", required = false)
                                          @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS")
                                          String time
    ) {
        BeanCopier copier = getContext().getBean(BeanCopier.class);
        ScopeModel scope = getBean(ScopeService.class).findByName(scopeName, getCurrentUser(), true);
        MagicRequest request = new MagicRequest();
        request.getCases().add(getService().getFilterImpl().eq("scope", scope));
        if (Objects.nonNull(time)) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                Date parseTime = dateFormat.parse(time);
                request.getCases().add(getService().getFilterImpl().greatEQ("lastUpdate", parseTime)
                        .setJoinOn("user")
                        .setComplex(true)
                );
            } catch (Exception e) {
                throw new TransformException("global.exception.parsing_date");
            }
        }
        List<UserData> res = getBean(UserInScopeService.class).search(request).getContent().stream().map(UserInScopeModel::getUser).collect(Collectors.toList());
        List<UserDataForm> result = new ArrayList<>();
        for (UserData data : res) {
            UserDataForm element = copier.copy(data, UserDataForm.class);
            element.setHiddenBySystem(getBean(ProfilePageService.class).isObjectDeleted(data));
            result.add(element);
        }
        return result;
    }

    /**
     * Paginated version of findByScope.
     * Retrieves user profiles filtered by scope name with optional time-based filtering.
     *
     * @param scopeName The name of the scope to filter users by
     * @param page     The page number to retrieve
     * @param limit    Maximum number of items per page
     * @param time     Optional timestamp to filter users updated at or after this time
     * @return ResponseEntity containing a paginated result of UserDataForm objects
     */
    @WithRole("ROLE_SYNC")
    @GetMapping("/scope/{name}")
    public ResponseEntity<CustomPage<UserDataForm>> findByScope(@PathVariable("name") String scopeName,
                                                                @RequestParam Integer page,
                                                                @RequestParam Integer limit,
                                                                @RequestParam(value = "time", required = false)
                                                                @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS")
                                                                String time
    ) {
        BeanCopier copier = getContext().getBean(BeanCopier.class);
        ScopeModel scope = getBean(ScopeService.class).findByName(scopeName, getCurrentUser(), true);
        MagicRequest request = new MagicRequest();
        request.getCases().add(getService().getFilterImpl().eq("scope", scope));
        request.setPage(page);
        request.setLimit(limit);
        if (Objects.nonNull(time)) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                Date parseTime = dateFormat.parse(time);
                request.getCases().add(getService().getFilterImpl().greatEQ("lastUpdate", parseTime)
                        .setJoinOn("user")
                        .setComplex(true)
                );
            } catch (Exception e) {
                throw new TransformException("global.exception.parsing_date");
            }
        }
        Page<UserDataForm> resultPage = getBean(UserInScopeService.class).search(request)
                .map(userInScopeModel -> {
                    UserDataForm userDataForm = copier.copy(userInScopeModel.getUser(), UserDataForm.class);
                    userDataForm.setHiddenBySystem(getBean(ProfilePageService.class).isObjectDeleted(userInScopeModel.getUser()));
                    return userDataForm;
                });
        CustomPage<UserDataForm> customPage = new CustomPage<>();
        customPage.setTotalPages(resultPage.getTotalPages());
        customPage.setTotalElements((int) resultPage.getTotalElements());
        customPage.setNumber(resultPage.getNumber());
        customPage.setSize(resultPage.getSize());
        customPage.setNumberOfElements(resultPage.getNumberOfElements());
        customPage.setHasPreviousPage(resultPage.hasPrevious());
        customPage.setHasNextPage(resultPage.hasNext());
        customPage.setContent(resultPage.getContent());
        customPage.setHasContent(!resultPage.isEmpty());
        return ResponseEntity.ok(customPage);
    }

    /**
     * Checks if a user with the given email exists and its verification status.
     *
     * @param mail Email address to check
     * @return long representing the verification status (see UserStatusProvider constants)
     */
    @GetMapping("/status/{mail}")
    public Long getUserStatus(@PathVariable("mail") String mail) {
        ScopeModel scope = getBean(AuthScopeService.class).getScopeFromRequest(getContext().getRequest(), null, true);
        ScopeRuleModel scopeRule = scope.getScopeRule();

        Optional<UserData> userData = getBean(ProfilePageService.class).findByEmail(mail);
        if (userData.isEmpty()) {
            return UserStatusProvider.NOT_REGISTERED;
        }
        if (Objects.nonNull(userData.get().getVerified()) && userData.get().getVerified()) {
            return UserStatusProvider.REGISTERED_AND_VERIFIED;
        }
        if (Objects.nonNull(scopeRule) && Objects.nonNull(scopeRule.getVerificationRequired()) && !scopeRule.getVerificationRequired()) {
            return UserStatusProvider.REGISTERED_NO_VERIFICATION_REQUIRED;
        }
        return UserStatusProvider.REGISTERED_NOT_VERIFIED;
    }

    /**
     * Retrieves user data by email address.
     *
     * @param mail Email address to look for
     * @return UserDataForm containing user profile information if found
     * @throws ItemNotFoundException if no user is found with the given email
     */
    @GetMapping("/email/{mail}")
    public UserDataForm getUserByEmail(@PathVariable("mail") String mail) {
        UserData user = getBean(ProfilePageService.class).findByEmail(mail)
                .orElseThrow(() -> ItemNotFoundException.fromId(mail));
        return this.toForm(user);
    }

    /**
     * Updates the preferred language setting for the current authenticated user.
     *
     * @param lang The language code to set (e.g., "en", "ru")
     * @return ResponseEntity with no content on success
     * @throws ItemNotFoundException if the current user cannot be found in the database
     */
    @WithRole
    @PostMapping("/update_lang/{lang}")
    public ResponseEntity changeLang(@PathVariable("lang") String lang) {
        UserData user = getBean(UserDataRepository.class).findById(getCurrentUser()).orElseThrow(() -> ItemNotFoundException.fromId("Current user is not found on db"));
        user.setPreferredLanguage(lang);
        user.setLastUpdate(new Date());
        getBean(UserDataRepository.class).save(user);
        return ResponseEntity.ok().build();
    }

    /**
     * Deletes a login password and the user profile associated with its login, both or neither.
     * Requires ROLE_ADMIN privileges.
     *
     * @param loginPasswordId The unique identifier of the login password to delete
     */
    @DeleteMapping("/delete/{id}")
    @WithRole("ROLE_ADMIN")
    @ResponseBody
    @Transactional
    public void delete(@PathVariable("id") Long loginPasswordId) {
        try {
            LoginPasswordService passwordBean = getBean(LoginPasswordService.class);
            LoginPassword obj = passwordBean.findByIdOrThrow(loginPasswordId);
            passwordBean.delete(loginPasswordId);
            ProfilePageService profileBean = getBean(ProfilePageService.class);
            UserData profile = profileBean.findByLogin(obj.getLogin())
                    .orElseThrow(() -> ItemNotFoundException.fromId(obj.getLogin()));
            getBean(ProfilePageService.class).delete(profile.getId());
        } catch (Exception e) {
            throw new DeleteNotPossibleException();
        }
    }

    /**
     * Updates user profile information with owner-only access control.
     * Uses the @SelfOnlyRole annotation to ensure users can only edit their own profile.
     *
     * @param form The updated user profile data
     * @return ResponseEntity containing the updated UserDataForm
     */
    @Override
    @WithRole
    @SelfOnlyRole(userIdField = "id")
    public ResponseEntity<UserDataForm> edit(@Id(checker = UserDataChecker.class) UserDataForm form) throws ItemForAddContainsIdException, ItemDoesNotContainsIdValueException, UnmodifiedItemSaveAttemptException, ItemNotFoundException {
        return EditItemController.super.edit(form);
    }
}
