/*
 * Loads the stored row for a login, hashes the raw password through PasswordService, and saves the
 * result over the old hash.
 */
package systems.solririx.auth.service;

import org.springframework.stereotype.Service;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.repository.LoginPasswordRepo;
import systems.solririx.auth.util.PasswordService;
import systems.solririx.shared.exceptions.ItemNotFoundException;

/** Changes the password of a login. */
@Service
public class ChangePasswordServiceImpl {
    private final LoginPasswordRepo repo;
    private final PasswordService passwordService;

    public ChangePasswordServiceImpl(LoginPasswordRepo repo, PasswordService passwordService) {
        this.repo = repo;
        this.passwordService = passwordService;
    }

    /** Stores the new raw password (hashed) of the login that lp names. */
    public boolean changePassword(LoginPassword lp) {
        // An unknown login throws ItemNotFoundException with the login as its id, so no new row is
        // created.
        LoginPassword stored = repo.findByLogin(lp.getLogin()).orElseThrow(() -> ItemNotFoundException.fromId(lp.getLogin()));
        // Only the stored row's password changes, so other fields sent in lp are ignored.
        stored.setPassword(passwordService.toPassword(lp.getPassword(), false));
        repo.save(stored);
        // Any failure surfaces as an exception, so callers only ever see true.
        return true;
    }
}
