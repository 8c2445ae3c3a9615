package systems.solririx.auth.service;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.client.entity.UserDataForm;
import systems.solririx.auth.exception.ScopeException;
import systems.solririx.auth.exception.UserIsBlockedException;
import systems.solririx.auth.exception.VerificationException;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.annotations.DeleteStrategy;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemNotUserException;
import systems.solririx.shared.model.ScopeModel;
import systems.solririx.shared.postgres.service.PaginationService;

/**
 * The users' profiles (UserData). A deleted profile is marked (hiddenBySystem), so the members
 * lists of a scope still show it, marked. A profile is its owner's: its id is the user's id.
 */
@Service
@DataRetrieverDescription(model = UserData.class, form = UserDataForm.class, repo = UserDataRepository.class)
@DeleteStrategy(DeleteStrategy.MARK)
public class ProfilePageService extends PaginationService<UserData> {

    public ProfilePageService(WebContext context) {
        super(context);
    }

    @Override
    public UserDataRepository getRepository() {
        return (UserDataRepository) super.getRepository();
    }

    public Optional<UserData> findByLogin(String login) {
        return getRepository().findByLogin(login);
    }

    public Optional<UserData> findByEmail(String email) {
        return filteredFirst(getFilterImpl().eq("email", email));
    }

    /** Sets the photo path of a profile: the caller's own, or any for an admin. */
    public UserData savePhoto(Long profileId, String url) {
        UserData item = findByIdOrThrow(profileId);
        checkMy(item);
        item.setImagePath(url);
        return save(item);
    }

    /**
     * Refuses a login of the user to the scope: not in the scope (ScopeException), blocked
     * (UserIsBlockedException), or not verified where the scope's rule requires it
     * (VerificationException).
     */
    public void checkVerifiedUser(UserData user, ScopeModel scope) {
        if (scope == null) throw new ScopeException(user.getLogin(), "global.exception.user_not_in_scope");
        if (Boolean.TRUE.equals(user.getBlocked())) throw new UserIsBlockedException("global.user_is_blocked");
        if (scope.getScopeRule() != null && Boolean.TRUE.equals(scope.getScopeRule().getVerificationRequired())
                && !Boolean.TRUE.equals(user.getVerified())) {
            throw new VerificationException(user.getLogin(), "user.not_verified.error");
        }
    }

    /**
     * An edit (the profile form, the photo) keeps the login (it ties the profile to its
     * LoginPassword), the deletion mark and, when none is sent, the language; it stamps lastUpdate,
     * which the scope members lists filter on.
     */
    @Override
    public UserData preEdit(UserData object, UserData original) {
        object.setLogin(original.getLogin());
        object.setHiddenBySystem(original.getHiddenBySystem());
        if (object.getPreferredLanguage() == null) object.setPreferredLanguage(original.getPreferredLanguage());
        object.setLastUpdate(new Date());
        return object;
    }

    /** A deleted (marked) profile is stamped too, so the members lists since a time show it. */
    @Override
    public UserData preDelete(UserData object) {
        object.setLastUpdate(new Date());
        return object;
    }

    /** A profile belongs to the user whose id it has. */
    @Override
    public boolean getByIdAndUserDataId(Long id, Long userId) {
        return id != null && id.equals(userId);
    }

    @Override
    public void checkMy(Object item) {
        if (getUtils().isAdmin() || item instanceof UserData && Objects.equals(((UserData) item).getId(), getCurrentUser())) return;
        throw new ItemNotUserException();
    }
}
