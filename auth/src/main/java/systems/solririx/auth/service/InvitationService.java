/*
 * Creates invitations to join a scope, emails them and records their acceptance. preAdd fills the
 * inviter from the security context, the scope from the AUTH_SCOPE header, and the creation and
 * due dates; afterAdd then mails a link that carries the saved invitation's id. accept marks an
 * invitation once, before it is due, and addUserToScope separately makes the invited user a
 * member. getMyAcceptInvitation pages through the current user's accepted invitations.
 */
package systems.solririx.auth.service;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.exception.InvitationException;
import systems.solririx.auth.form.InvitationForm;
import systems.solririx.auth.mail.MailSender;
import systems.solririx.auth.model.InvitationModel;
import systems.solririx.auth.repository.InvitationRepo;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.annotations.DeleteStrategy;
import systems.solririx.shared.auth_client.SecurityUtils;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.repository.AbstractDataFilter;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.service.AbstractPaginationService;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

@Service
@DataRetrieverDescription(model = InvitationModel.class, form = InvitationForm.class, repo = InvitationRepo.class)
@DeleteStrategy(DeleteStrategy.REMOVE)
public class InvitationService extends AbstractPaginationService<InvitationModel, Long> {

    public InvitationService(WebContext holder) {
        super(holder);
    }

    @Override
    @SuppressWarnings("all")
    public InvitationModel preAdd(InvitationModel object) throws ItemForAddContainsIdException {

        // The security context's user data is copied into a UserData. Its id scopes the lookup,
        // and the copy is stored as the inviter.
        UserData inviter = getBean(BeanCopier.class).copy(getBean(SecurityUtils.class).get().getUserData(), UserData.class);
        // The scope is looked up without full access, and a request lacking the AUTH_SCOPE header
        // throws ScopeException.
        ScopeModel scope = getBean(AuthScopeService.class).getScopeFromRequest(getContext().getRequest(), inviter.getId(), false);

        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The due time is now plus invitation.duration minutes; the default of 43200 minutes is 30
        // days. The calendar takes its own new Date, so it can differ from now by a few
        // milliseconds.
        calendar.add(Calendar.MINUTE, getInvitationDuration());

        object.setInviter(inviter);
        object.setAccepted(false);
        object.setScope(scope);
        object.setDate(now);
        object.setDateDue(calendar.getTime());

        return super.preAdd(object);
    }

    @Override
    public InvitationModel afterAdd(InvitationModel object) {
        // Mailing happens after the save because the link needs the invitation's id.
        sendInvitationEmail(object);
        return super.afterAdd(object);
    }

    public Boolean accept(InvitationModel invitation){
        // An already accepted invitation is rejected before the expiry check runs.
        if (invitation.getAccepted()){
            throw new InvitationException("global.exceptions.invitation_already_accept");
        }

        Date currentDate = new Date();
        // Expiry is strict: an invitation due exactly now is still accepted. This method does not
        // add the user to the scope; addUserToScope does that.
        if (invitation.getDateDue().toInstant().isBefore(currentDate.toInstant())) {
            throw new InvitationException("global.exceptions.invitation_expired");
        }
        invitation.setAccepted(true);
        save(invitation);
        return true;
    }

    public List<InvitationModel> getMyAcceptInvitation(Long from, Integer limit, Integer page){
        UserData inviter = getBean(BeanCopier.class).copy(getBean(SecurityUtils.class).get().getUserData(), UserData.class);
        // Accepted invitations sent by the current user from the id from on, the page of limit of them.
        AbstractDataFilter<InvitationModel> specification =
                getFilterImpl().eq("inviter", inviter).and(getFilterImpl().eq("accepted", true))
                        .and(from == null ? null : getFilterImpl().greatEQ("id", from));

        // A null page means page 0. The limit becomes the page size, which PageRequest rejects
        // when it is below 1.
        return getRepository()
                .filteredData(specification, PageRequest.of(page == null ? 0 : page, limit))
                .getContent();
    }

    public void addUserToScope(InvitationModel invitation){
        // The invited user is found by a login equal to the invitation email; a missing user
        // throws ItemNotFoundException with that email.
        final UserData user = getBean(ProfilePageService.class)
                .findByLogin(invitation.getEmail())
                .orElseThrow(() -> ItemNotFoundException.fromId(invitation.getEmail()));
        final ScopeModel scope = invitation.getScope();
        // Membership is created only when none exists, so repeating the call adds no duplicate.
        if (!getBean(UserInScopeService.class).isRelationExist(user, scope)) {
            getBean(UserInScopeService.class).generateAndSave(user, scope);
        }
    }

    private void sendInvitationEmail(InvitationModel object) {
        String inviteUrl = generateInviteUrl(object);
        String content = prepareEmailContent(object, inviteUrl);
        // The inviter's preferred language picks both the translated title and the template; the
        // mail goes only to the invitation email.
        String lang = object.getInviter().getPreferredLanguage();
        String title = getContext().getMessageTranslation("email.invitation.title", lang);
        getBean(MailSender.class).sendMail(Collections.singletonList(object.getEmail()), content, title);
    }

    private String prepareEmailContent(InvitationModel invitation, String inviteUrl) {
        Map<String, String> templateModel = new HashMap<>();
        templateModel.put("inviter", invitation.getInviter().getLogin());
        templateModel.put("invitationLink", inviteUrl);
        // The template path is the language followed by "/invitation.html", so "en" gives
        // "en/invitation.html".
        String path = invitation.getInviter().getPreferredLanguage() + "/invitation.html";
        return getBean(MailSender.class).processHtmlTemplate(path, templateModel);
    }

    private String generateInviteUrl(InvitationModel object) {
        // The link is the scope URL, the info path (default "/invitation/info") and "?id=", so id
        // 7 ends in "/invitation/info?id=7".
        return object.getScope().getUrl() + getInvitationInfoPath() + "?id=" + object.getId();
    }

    private int getInvitationDuration() {
        return getContext().getEnv("invitation.duration", 43200);
    }

    private String getInvitationInfoPath() {
        return getContext().getEnv("app.invitation.info.path", "/invitation/info");
    }

}
