/*
 * Read-only view of a user's language and time zone preferences.
 */
package systems.solririx.auth.responses;

import java.util.TimeZone;

public interface AbstractUserSetting {
  String getLanguage();
  TimeZone getTimeZone();
}
