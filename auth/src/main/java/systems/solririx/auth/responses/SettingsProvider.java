/*
 * Looks up a user's setting by user id; TokenProvider reads its language from it.
 */
package systems.solririx.auth.responses;

import org.springframework.stereotype.Service;

@Service
public interface SettingsProvider {
  AbstractUserSetting findUserSetting(Long userId);
}
