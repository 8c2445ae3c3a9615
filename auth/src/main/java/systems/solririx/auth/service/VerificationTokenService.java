/*
 * Issues, checks and removes one-time verification tokens tied to a UserData. saveToken stores a
 * random token with an expiry a given number of minutes ahead. Later calls find the token by its
 * text through getByToken, either to reject it once it has expired or to delete it, and
 * deleteActiveTokens clears a user's unexpired tokens.
 */
package systems.solririx.auth.service;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.springframework.stereotype.Service;

import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.exception.VerificationTokenException;
import systems.solririx.auth.form.VerificationTokenForm;
import systems.solririx.auth.model.VerificationTokenModel;
import systems.solririx.auth.repository.VerificationTokenRepo;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.postgres.service.PaginationService;
import systems.solririx.shared.repository.AbstractDataFilter;

@Service
@DataRetrieverDescription(model = VerificationTokenModel.class, form = VerificationTokenForm.class, repo = VerificationTokenRepo.class)
public class VerificationTokenService extends PaginationService<VerificationTokenModel> {
    private static final int KEY_LENGTH = 15;
    public VerificationTokenService(WebContext holder) {
        super(holder);
    }

    public VerificationTokenModel saveToken(UserData userData, int duration){
        VerificationTokenModel model = new VerificationTokenModel();
        String token =generateToken();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The expiry is counted from now in minutes: a duration of 30 at 10:00 gives 10:30.
        calendar.add(Calendar.MINUTE, duration);
        model.setToken(token);
        model.setExpirationDate(calendar.getTime());
        model.setUserData(userData);
        return save(model);
    }

    public void validateVerificationToken(String token) {
        // An unknown token fails here with ItemNotFoundException before the expiry check runs.
        VerificationTokenModel verificationToken = getByToken(token);
        // Only a moment strictly after the expiry fails, so a token checked at exactly its
        // expiration still passes.
        if (new Date().after(verificationToken.getExpirationDate())){
            throw new VerificationTokenException("global.exceptions.token.expired");
        }

    }

    public void deleteToken(String token) {
        // An unknown token throws from getByToken instead of deleting nothing.
        this.delete(getByToken(token).getId());
    }

    public VerificationTokenModel getByToken(String token){
        return getRepository().filteredOne(getFilterImpl().eq("token", token)).orElseThrow(() -> ItemNotFoundException.fromId(token));
    }

    public void deleteActiveTokens(UserData userData) {
        // Only tokens not yet expired (expiry at or after now) are removed; the user's expired
        // rows stay in the table.
        AbstractDataFilter<VerificationTokenModel> specification = getFilterImpl()
                .eq("userData", userData)
                .and(getFilterImpl().greatEQ("expirationDate", new Date()));
        List<VerificationTokenModel> tokens = getRepository().filteredData(specification).toList();
        for (VerificationTokenModel token: tokens){
            getRepository().delete(token);
        }
    }

    private String generateToken(){
        // The 36-character UUID text becomes 36 bytes, which URL-safe Base64 without padding
        // writes as 48 characters drawn from A-Z, a-z, 0-9, - and _.
        return new String(Base64.encodeBase64URLSafe(UUID.randomUUID().toString().getBytes()), StandardCharsets.US_ASCII);
    }
}
