package systems.solririx.shared.utils.security;

import java.io.Serializable;

import systems.solririx.shared.config.WebContext;

/**
 * What an authorized caller offers: its login, id and a check that its token still holds.
 */
public interface AbstractAuthorizationProvider {
    boolean validate(WebContext.LocalWebContext context) throws Throwable;

    String getLogin();

    String getPassword();

    Serializable getUserId();
}
