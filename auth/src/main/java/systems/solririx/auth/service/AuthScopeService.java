/*
 * Primary scope service for the auth module: it issues each scope's secret and refresh keys,
 * rejects scope names that findByName already finds, and ties a new scope to its creator. Adding
 * runs preAdd (keys, then the name check), the save, then afterAdd, which makes the creator a
 * member and grants an admin role. generateAndSaveUserScope repeats those steps by hand for a
 * per-user scope. List queries are narrowed to scopes the user created or belongs to, and
 * getScopeFromRequest picks a scope by the AUTH_SCOPE request header.
 */
package systems.solririx.auth.service;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.exception.ScopeException;
import systems.solririx.auth.role_validator.entity.UserRole;
import systems.solririx.auth.util.PasswordService;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.annotations.DeleteStrategy;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.exceptions.UnmodifiedItemSaveAttemptException;
import systems.solririx.shared.exceptions.ValidationFailedException;
import systems.solririx.shared.pojo_form.ValidationContext;
import systems.solririx.shared.pojo_form.ValidationResult;
import systems.solririx.shared.repository.AbstractDataFilter;
import systems.solririx.shared.scopes.exception.ScopeRuleException;
import systems.solririx.shared.scopes.form.ScopeForm;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.scopes.repository.ScopeRepo;
import systems.solririx.shared.scopes.service.ScopeService;

@Service
@DataRetrieverDescription(model = ScopeModel.class, form = ScopeForm.class, repo = ScopeRepo.class)
@DeleteStrategy(DeleteStrategy.REMOVE)
@Primary
public class AuthScopeService extends ScopeService {
    private static final Logger log = LoggerFactory.getLogger(AuthScopeService.class);
    private static final int KEY_LENGTH = 100;
    private final ScopeRepo scopeRepo;

    public AuthScopeService(WebContext holder, ScopeRepo scopeRepo) {
        super(holder);
        this.scopeRepo = scopeRepo;
    }

    @Override
    public ScopeModel preAdd(ScopeModel object) throws ItemForAddContainsIdException {
        // Keys are set before the name check, so a rejected scope still had keys generated for it,
        // but it is never saved.
        setScopeTokens(object);
        // The lookup uses full access and the current user; any hit at all counts as a duplicate
        // name for a new scope.
        if (findByName(object.getName(), getCurrentUser(), true) != null) {
            throw new ValidationFailedException(createValidationContext());
        }
        return super.preAdd(object);
    }

    @Override
    public ScopeModel preEdit(ScopeModel object, ScopeModel original) throws UnmodifiedItemSaveAttemptException, ItemNotFoundException {
        ScopeModel existing = findByName(object.getName(), getCurrentUser(), true);
        // A hit with the same id is the scope being edited and passes; only another scope holding
        // the name fails. Objects.equals also copes with null ids.
        if (existing != null && !Objects.equals(existing.getId(), object.getId())) {
            throw new ValidationFailedException(createValidationContext());
        }
        return super.preEdit(object, original);
    }

    /**
     * Builds an error context that maps the field "name" to a single result carrying the
     * duplicate-name message key, so callers can show the error on that field.
     */
    ValidationContext createValidationContext() {
        ValidationContext context = new ValidationContext();
        context.setContainsErrors(true);
        ValidationResult validationResult = new ValidationResult();
        validationResult.setErrorMessage("global.app.exceptions.duplicated.scope_name.in_system");
        context.setData(Map.of("name", List.of(validationResult)));
        return context;
    }

    /**
     * Replaces both keys of an existing scope, so the old secret and refresh keys stop matching.
     * An unknown id throws ItemNotFoundException before anything changes.
     */
    public ScopeModel regenerateToken(String id) {
        final ScopeModel scope = this.findById(id).orElseThrow(() -> ItemNotFoundException.fromId(id));
        setScopeTokens(scope);
        this.getBean(ScopeRepo.class).save(scope);
        return scope;
    }

    /**
     * A rule's symbols take the form "length:alphabet". For example, "20:ABC" gives 20-character
     * keys drawn from A, B and C. Without a colon, the whole rule string is the alphabet and the
     * length stays 32 (the fewest bytes a token key may have).
     */
    private void setScopeTokens(ScopeModel scope) {
        // The configured default alphabet and a length of 32 apply when there is no rule or the
        // rule has no symbols.
        String scopeSymbols = getPasswordChars();
        int length = 32;
        if (scope.getScopeRule() != null && scope.getScopeRule().getScopeTokenSymbols() != null) {
            scopeSymbols = scope.getScopeRule().getScopeTokenSymbols();
            try {
                // Without a colon the whole string stays the alphabet. For example, "XYZ" gives
                // 32-character keys drawn from X, Y and Z.
                if (scopeSymbols.contains(":")) {
                    String[] scopeSymbolsRules = scopeSymbols.split(":");
                    // Length is set before the alphabet, so "20:" keeps length 20 but fails on
                    // index 1 and keeps "20:" itself as the alphabet. With "ab:XY", parseInt fails
                    // first, so the length stays 32 and "ab:XY" is the alphabet.
                    length = Integer.parseInt(scopeSymbolsRules[0]);
                    scopeSymbols = scopeSymbolsRules[1];
                }
            } catch (Exception e) {
                // A malformed rule is only logged; key generation still goes ahead with whatever
                // length and alphabet were set before the failure.
                log.info("ScopeRule token symbols has wrong format: {}", scope.getScopeRule().getScopeTokenSymbols());
            }
        }
        // The two keys are generated independently, with the same length and alphabet.
        scope.setSecretKey(PasswordService.generateRandomKey(length, scopeSymbols));
        scope.setRefreshSecretKey(PasswordService.generateRandomKey(length, scopeSymbols));
    }

    private String getPasswordChars() {
        // Reads the alphabet from the "global.auth.password.chars" setting and falls back to the
        // built-in string when it is unset.
        return getContext().getEnv("global.auth.password.chars", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%&+_&:-(*)'[{}]/\\\\}");
    }

    @Override
    public ScopeModel afterAdd(ScopeModel object) {
        // Membership is created before the role. Both steps look up the creator's UserData by the
        // scope's userDataId and throw if it is missing.
        addCreatorToScope(object);
        assignAdminRole(object);
        return super.afterAdd(object);
    }

    /**
     * A null request and a missing AUTH_SCOPE header both throw the same ScopeException key.
     * Otherwise the findByName result is returned without a further check.
     */
    public ScopeModel getScopeFromRequest(HttpServletRequest req, Long userId, boolean fullAccess) {
        if (req == null) {
            throw new ScopeException("global.exceptions.failed_determine_scope");
        }
        final String scopeName = req.getHeader("AUTH_SCOPE");
        if (scopeName == null) {
            throw new ScopeException("global.exceptions.failed_determine_scope");
        }
        return findByName(scopeName, userId, fullAccess);
    }

    private void addCreatorToScope(ScopeModel scope) {
        final UserData userData = getBean(ProfilePageService.class).findByIdOrThrow(scope.getUserDataId());
        // Creates the creator's membership record for this scope through UserInScopeService.
        getBean(UserInScopeService.class).generateAndSave(userData, scope);
    }

    private void assignAdminRole(ScopeModel scope) {
        // Generates an admin role for the scope and applies it to the login whose login equals the
        // creator's email. If there is no such login, orElseThrow throws NoSuchElementException.
        UserRole roleAdmin = getBean(RoleServiceImpl.class).generateAdminRole(scope);
        UserData userData = getBean(ProfilePageService.class).findByIdOrThrow(scope.getUserDataId());
        LoginPassword lp = getBean(LoginPasswordService.class).findUserByLogin(
                userData.getEmail()).orElseThrow();
        getBean(RoleToUserService.class).applyRole(roleAdmin, lp);
    }

    public AbstractDataFilter<ScopeModel> addSelfSpecWithUserScopes(Long userId){
        // The filter combines scopes created by userId with scopes userId is a member of.
        AbstractDataFilter<ScopeModel> selfSpec = getSelfCreatedItems(userId);
        return addScopeSpecification(selfSpec, userId);
    }

    @Override
    public AbstractDataFilter<ScopeModel> getAdditionalSpecification() {
        AbstractDataFilter<ScopeModel> additionalSpec = super.getAdditionalSpecification();
        AbstractDataFilter<ScopeModel> selfSpec = getSelfCreatedItems(getCurrentUser());
        // The combined filter is (self-created OR member) AND whatever the parent's additional
        // filter is.
        return addScopeSpecification(selfSpec, getCurrentUser()).and(additionalSpec);
    }

    public void generateAndSaveUserScope(UserData userData) {
        ScopeModel selfScope = new ScopeModel();
        // The name is the user id, an underscore and a random UUID, for example "42_" followed by
        // the UUID, so each call makes a new name.
        selfScope.setName(userData.getId()+"_"+ UUID.randomUUID());
        selfScope.setUserDataId(userData.getId());
        selfScope.setDate(new Date());
        setScopeTokens(selfScope);
        // The scope is saved straight through the repository, which bypasses preAdd and afterAdd.
        // Keys, membership and role are therefore set here by hand, and the saved instance is kept
        // so its id is available.
        selfScope = this.getBean(ScopeRepo.class).save(selfScope);
        addCreatorToScope(selfScope);
        assignAdminRole(selfScope);
    }

    public void checkRegistrationAllowed(ScopeModel scope) {
        // A scope with no rule allows registration; only a rule whose registrationAllowed is false
        // blocks it.
        if (Objects.nonNull(scope.getScopeRule()) && !scope.getScopeRule().getRegistrationAllowed()){
            throw new ScopeRuleException("global.exceptions.registration_not_allowed");
        }
    }

    private AbstractDataFilter<ScopeModel> addScopeSpecification(AbstractDataFilter<ScopeModel> selfSpec, Long userId) {
        // Collects the ids of the scopes the user belongs to and skips memberships whose scope is
        // null.
        List<Long> scopeIds = getBean(UserInScopeService.class).getByUser(userId).stream()
                .filter(x->x.getScope()!=null)
                .map(x -> x.getScope().getId())
                .collect(Collectors.toList());
        AbstractDataFilter<ScopeModel> userInScopeSpec = getFilterImpl().iN("id", scopeIds);
        // Without a self-created filter, membership alone decides; otherwise a scope qualifies by
        // either one.
        return selfSpec !=null ? selfSpec.or(userInScopeSpec) :userInScopeSpec;
    }
}
