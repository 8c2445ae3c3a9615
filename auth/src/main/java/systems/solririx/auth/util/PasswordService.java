/*
 * Hashes, checks and generates account credentials. A stored password is the lower-case hex MD5 of
 * an optional configured salt followed by the password. Login hashes the supplied password the
 * same way and asks the repository for a row with that login and hash. Reset saves the hash of a
 * new random password and then mails the plain value through a language-specific template. Random
 * passwords, keys and usernames come from one SecureRandom character picker, and the password and
 * username character sets are read from the environment with built-in fallbacks.
 */
package systems.solririx.auth.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import lombok.SneakyThrows;
import org.springframework.stereotype.Service;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.TwillioClient;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.mail.MailSender;
import systems.solririx.auth.repository.LoginPasswordRepo;
import systems.solririx.auth.role_validator.entity.UserRole;
import systems.solririx.auth.service.RoleToUserService;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.mail.EmailSender;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.utils.ApplicationContext;

@Service
public class PasswordService extends ApplicationContext {
    private final LoginPasswordRepo loginPasswordRepo;
    private final RoleToUserService roleToUserService;
    private final EmailSender emailSender;
    private final TwillioClient twillioClient;

    /**
     * The context goes to the superclass, which supplies the environment lookups, message
     * translations and beans used further down.
     */
    public PasswordService(WebContext context, LoginPasswordRepo loginPasswordRepo, RoleToUserService roleToUserService, EmailSender emailSender, TwillioClient twillioClient) {
        super(context);
        this.loginPasswordRepo = loginPasswordRepo;
        this.roleToUserService = roleToUserService;
        this.emailSender = emailSender;
        this.twillioClient = twillioClient;
    }

    public static void main(String[] args) {
        // Prints the digest of "admin" built with the fixed prefix that tpw uses.
        System.out.println(tpw("admin"));
    }

    /**
     * Gives the same kind of digest as toPassword but with the fixed prefix "usb" instead of the
     * configured salt, so its results match stored hashes only when the configured salt is that
     * same value. SneakyThrows lets the checked NoSuchAlgorithmException escape without being
     * declared.
     */
    @SneakyThrows
    public static String tpw(String password) {
        if (password == null) {
            throw new IllegalArgumentException("User's password is not present to login");
        }
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update("usb".getBytes());
        md.update(password.getBytes());

        byte byteData[] = md.digest();


        StringBuffer sb = new StringBuffer();
        for (byte byteDatum : byteData) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, keeping a
            // zero-padded pair: byte 0x0A gives 266, then "10a", then "0a", and byte -1 gives 511,
            // then "1ff", then "ff". The 16 digest bytes therefore always become 32 characters.
            sb.append(Integer.toString((byteDatum & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    // MD5 of the optional configured salt followed by the password, as lower-case hex
    @SneakyThrows
    public String toPassword(String password, boolean isRefreshAuth) {
        // On the refresh path the value is returned exactly as given, null included, with no
        // hashing.
        if (isRefreshAuth) {
            return password;
        }

        if (password == null) {
            throw new IllegalArgumentException("User's password is not present to login");
        }


        MessageDigest md = MessageDigest.getInstance("MD5");
        // With no salt configured, the digest covers only the password. getBytes uses the platform
        // default charset, so non-ASCII passwords hash differently under different defaults.
        if (getSalt() != null) {
            md.update(getSalt().getBytes());
        }
        md.update(password.getBytes());

        byte byteData[] = md.digest();


        StringBuffer sb = new StringBuffer();
        for (byte byteDatum : byteData) {
            sb.append(Integer.toString((byteDatum & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    public LoginPassword login(LoginPassword password) throws AccessDeniedException {
        // Matching happens in the repository on login plus hash, so stored hashes must have been
        // made with the currently configured salt.
        return loginPasswordRepo.login(password.getLogin(), toPassword(password.getPassword(), false))
                .orElseThrow(() -> new AccessDeniedException("Not user / password combination found"));
    }

    public String generateRandomPassword(int len) {
        return generate(getPasswordChars(), len);
    }

    public static String generateRandomKey(int len, String chars) {
        return generate(chars, len);
    }

    /**
     * A len of 0 returns an empty string, and a negative len makes the StringBuilder constructor
     * throw. An empty chars set makes nextInt(0) throw IllegalArgumentException.
     */
    private static String generate(String chars, int len) {
        Random rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public List<UserRole> getRoles(LoginPassword password, ScopeModel scope) {
        return roleToUserService.findByOwner(password, scope);
    }

    public String reset(UserData dta) throws ItemNotFoundException {
        LoginPassword user = loginPasswordRepo.findByLogin(dta.getLogin()).orElseThrow(() -> ItemNotFoundException.fromId(dta.getLogin()));
        // A random UUID string starts with 8 hex digits, so the new password is 8 lower-case hex
        // characters.
        String randomPswrd = UUID.randomUUID().toString().substring(0, 8);
        user.setPassword(toPassword(randomPswrd, false));
        // The hash is saved before mailing, so if sending throws, the old password no longer
        // works.
        loginPasswordRepo.save(user);
        generateAndSendResetMessage(dta, randomPswrd);
        return "restored_by_email";
    }

    private void generateAndSendResetMessage(UserData userData, String password) {
        // The language code becomes the template folder, for example "en/reset_password.html".
        String path = userData.getPreferredLanguage() + "/reset_password.html";
        Map<String, String> templateParameters = new HashMap<>();
        templateParameters.put("password", password);
        String content = this.getBean(MailSender.class).processHtmlTemplate(path, templateParameters);
        String title = this.getContext().getMessageTranslation("email.reset_password.title", userData.getPreferredLanguage());
        this.getBean(MailSender.class).sendMail(Collections.singletonList(userData.getEmail()), content, title);
    }

    public String generateRandomUsername() {
        // Usernames always have 10 characters drawn from the configured or default username set.
        return generate(getUserNameChars(), 10);
    }

    private String getPasswordChars() {
        return this.getContext().getEnv("global.auth.password.chars", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%&+_&:-(*)'[{}]/\\\\}");
    }

    private String getUserNameChars() {
        return this.getContext().getEnv("global.auth.username.chars", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghi");
    }

    private String getSalt() {
        // There is no fallback here, and a missing key leaves toPassword hashing the password
        // alone.
        return this.getContext().getEnv("global.auth.salt");
    }

}
