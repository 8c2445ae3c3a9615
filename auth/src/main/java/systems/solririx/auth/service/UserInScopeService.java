/*
 * Manages the link rows between users and scopes, which are physically removed on delete. When a
 * link is added, a verification mail is sent if the scope's rule asks for verification and the
 * user is not yet verified. Saving through generateAndSave first checks that no link for the same
 * user and scope exists. The mail path saves a token through VerificationTokenService, builds a
 * link from scope settings and environment values, and sends a localized template through
 * MailSender.
 */
package systems.solririx.auth.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.entity.UserInScopeModel;
import systems.solririx.auth.exception.DuplicateRelationException;
import systems.solririx.auth.form.UserInScopeForm;
import systems.solririx.auth.mail.MailSender;
import systems.solririx.auth.model.VerificationTokenModel;
import systems.solririx.auth.repository.UserInScopeRepo;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.annotations.DeleteStrategy;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.model.ScopeModel;
import systems.solririx.shared.repository.DefaultSearchSpecification;
import systems.solririx.shared.repository.QueryCase;
import systems.solririx.shared.service.PaginationService;

@Service
@DataRetrieverDescription(
        model = UserInScopeModel.class,
        form = UserInScopeForm.class,
        repo = UserInScopeRepo.class
)
@DeleteStrategy(DeleteStrategy.REMOVE)
public class UserInScopeService extends PaginationService<UserInScopeModel> {
    public UserInScopeService(WebContext holder) {
        super(holder);
    }

    @Override
    public UserInScopeModel afterAdd(UserInScopeModel object) {
        // The mail is sent before the base afterAdd runs, so an exception while sending stops that
        // call from being reached.
        sendVerificationEmail(object.getScope(), object.getUser());
        return super.afterAdd(object);
    }

    public void sendVerificationEmail(ScopeModel scope, UserData user) {
        // A scope without a rule never triggers a mail.
        if (Objects.nonNull(scope.getScopeRule())) {
            if (scope.getScopeRule().getVerificationRequired()) {
                // A null verified flag counts as unverified, so such users still get a mail.
                if (user.getVerified() == null || !user.getVerified()) {
                    // The token is saved first because its value goes into the link.
                    VerificationTokenModel verificationToken =
                            getBean(VerificationTokenService.class)
                                    .saveToken(user, getVerificationTokenDuration(scope));
                    generateConfirmationEmail(user, verificationToken, scope);
                }
            }
        }
    }

    public boolean isRelationExist(UserData userData, ScopeModel scopeModel) {
        // Matches rows on both user and scope; any count above zero means a link already exists.
        DefaultSearchSpecification<UserInScopeModel> specification = QueryCase.equalsOf("user", userData)
                .specification().addCase(QueryCase.equalsOf("scope", scopeModel));
        return count(specification) > 0;
    }

    public UserInScopeModel generateAndSave(UserData userData, ScopeModel scopeModel) {
        UserInScopeModel userInScope = new UserInScopeModel();
        userInScope.setUser(userData);
        userInScope.setScope(scopeModel);
        // The duplicate check throws with a message key before anything is saved.
        if (isRelationExist(userData, scopeModel)) {
            throw new DuplicateRelationException("global.exceptions.duplicate.user_in_scope");
        }
        return save(userInScope);
    }

    public List<UserInScopeModel> getByUser(Long userId) {
        // The id is resolved to a user through ProfilePageService before querying; a user with no
        // links yields an empty list.
        UserData userData = getBean(ProfilePageService.class).findByIdOrThrow(userId);
        DefaultSearchSpecification<UserInScopeModel> specification = QueryCase.equalsOf("user", userData).specification();
        return getRepository().findAll(specification);
    }

    public UserInScopeModel getByUserAndScope(UserData user, ScopeModel scope) {
        DefaultSearchSpecification<UserInScopeModel> specification = QueryCase.equalsOf("user", user).specification()
                .addCase(QueryCase.equalsOf("scope", scope));
        // Returns the first matching link, or throws ItemNotFoundException carrying the user when
        // there is none.
        return getRepository().findFirst(specification).orElseThrow(() -> new ItemNotFoundException(user));
    }

    private void generateConfirmationEmail(UserData user, VerificationTokenModel verificationToken, ScopeModel scope) {
        // With the default path this gives the scope's verification URL followed by
        // "/verification/verify_scope?token=T&scope=N", where T is the token and N is the scope
        // name.
        String url = scope.getVerificationUrl() + getVerificationScopePath() + "?token=" + verificationToken.getToken() + "&scope=" + scope.getName();
        // For example, a preferred language of "en" selects the template "en/confirmation.html".
        String path = user.getPreferredLanguage() + "/confirmation.html";
        Map<String, String> templateParameters = new HashMap<>();
        templateParameters.put("link", url);
        String content = getBean(MailSender.class).processHtmlTemplate(path, templateParameters);
        // The title is translated into the same language as the template.
        String title = getContext().getMessageTranslation("email.confirmation.title", user.getPreferredLanguage());
        getBean(MailSender.class).sendMail(Collections.singletonList(user.getEmail()), content, title);
    }

    private int getVerificationTokenDuration(ScopeModel scope) {
        if (Objects.nonNull(scope.getScopeRule())) {
            Integer tokenDuration = scope.getScopeRule().getVerificationTokenDuration();
            // The rule's duration is used only when it is set and positive, so zero or a negative
            // value falls back to the environment setting, which defaults to 12*60*60 = 43200.
            if (tokenDuration != null && tokenDuration > 0) {
                return tokenDuration;
            }
        }
        return getContext().getEnv("verification.token.duration.account-confirmation", 12 * 60 * 60);
    }

    private String getVerificationScopePath() {
        return getContext().getEnv("app.verification.scope.path", "/verification/verify_scope");
    }
}
