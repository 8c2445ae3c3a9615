/*
 * Hashes passwords, generates random credentials, and carries out credential checks, role lookups
 * and password resets. toPassword is the hashing path for the instance methods: MD5 over the
 * configured salt (when set) followed by the password, rendered as 32 lowercase hex characters.
 * login and reset both go through it, so stored and checked hashes agree. tpw uses a fixed prefix
 * in place of the salt, so its result matches toPassword only when the salt equals that prefix.
 */
package systems.solririx.usb.auth.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import lombok.SneakyThrows;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.mail.EmailSender;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.TwillioClient;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.controller.RoleToUserService;
import systems.solririx.usb.auth.repository.LoginPasswordRepo;
import systems.solririx.usb.auth.role_validator.entity.UserRole;

@Service
public class PasswordService {
    private final LoginPasswordRepo loginPasswordRepo;
    private final RoleToUserService roleToUserService;
    private final EmailSender emailSender;
    private final TwillioClient twillioClient;
    /**
     * Alphabet for generated passwords; the property overrides the default, and an empty value
     * makes generation throw.
     */
    @Value("${global.auth.password.chars:0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%&+_&:-(*)'[{}]/\\}")
    private String passwordChars;
    @Value("${global.auth.username.chars:0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghi}")
    private String userNameChars;

    @Value("${global.auth.salt}")
    private String salt;

    public PasswordService(LoginPasswordRepo loginPasswordRepo, RoleToUserService roleToUserService, EmailSender emailSender, TwillioClient twillioClient) {
        this.loginPasswordRepo = loginPasswordRepo;
        this.roleToUserService = roleToUserService;
        this.emailSender = emailSender;
        this.twillioClient = twillioClient;
    }

    public static void main(String[] args) {
        System.out.println(tpw("admin"));
    }

    @SneakyThrows
    public static String tpw(String password) {
        if (password == null) {
            throw new IllegalArgumentException("User's password is not present to login");
        }
        MessageDigest md = MessageDigest.getInstance("MD5");

        md.update("usb".getBytes());
        md.update(password.getBytes());
        byte byteData[] = md.digest();

        //convert the bytes to hex format
        StringBuffer sb = new StringBuffer();
        for (byte byteDatum : byteData) {
            // Each byte becomes exactly two hex digits: adding 0x100 forces a three-digit result
            // whose leading 1 is dropped, so 0x0a gives 266, "10a", then "0a", and -1 gives 511,
            // "1ff", then "ff".
            sb.append(Integer.toString((byteDatum & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }


    @SneakyThrows
    public String toPassword(String password) {
        if (password == null) {
            throw new IllegalArgumentException("User's password is not present to login");
        }
        MessageDigest md = MessageDigest.getInstance("MD5");
        // Without a salt the digest covers the password alone; with one, the salt bytes come
        // first, so changing the salt makes every stored hash stop matching.
        if (salt != null) {
            md.update(salt.getBytes());
        }
        md.update(password.getBytes());

        byte byteData[] = md.digest();

        //convert the bytes to hex format
        StringBuffer sb = new StringBuffer();
        for (byte byteDatum : byteData) {
            sb.append(Integer.toString((byteDatum & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    public LoginPassword login(LoginPassword password) throws AccessDeniedException {
        // The hash is computed here, so callers pass the plain password; no match yields
        // AccessDeniedException with a fixed message.
        return loginPasswordRepo.login(password.getLogin(), toPassword(password.getPassword())).orElseThrow(() -> new AccessDeniedException("Not user / password combination found"));

    }

    public String generateRandomPassword(int len) {
        return generate(passwordChars, len);
    }

    public static String generateRandomKey(int len, String chars) {
        return generate(chars, len);
    }

    private static String generate(String chars, int len) {
        Random rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(len);
        // len 0 returns an empty string and a negative len throws from the StringBuilder
        // constructor; each character is drawn uniformly from chars, and an empty chars makes
        // nextInt throw.
        for (int i = 0; i < len; i++)
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        return sb.toString();
    }

    public List<UserRole> getRoles(LoginPassword password) {
        return roleToUserService.findByOwner(password);
    }


    public String reset(UserData userData) throws ItemNotFoundException {
        LoginPassword user = loginPasswordRepo.findByLogin(userData.getLogin()).orElseThrow(() -> new ItemNotFoundException(userData.getLogin()));
        // The first eight characters of a UUID string are hex digits before its first dash, so the
        // new password is eight hex characters.
        String randomPswrd = UUID.randomUUID().toString().substring(0,8);
        user.setPassword(this.toPassword(randomPswrd));
        loginPasswordRepo.save(user);
        // A phone number takes precedence; otherwise the mail goes to the login, used here as the
        // e-mail address, and the returned string tells which path was taken.
        if(userData.getPhone()!= null){
            twillioClient.send("New password: " +  randomPswrd, userData.getPhone());
            return "restored_by_phone";
        } else {
            emailSender.sendSimpleMessage(user.getLogin(), "Your new password", "Here it is your new password: \n" + randomPswrd);
            return "restored_by_email";
        }
    }

    public String generateRandomUsername() {
        return generate(userNameChars, 10);
    }
}
