package zg;

import settings.Preferences;

/**
 * The token the RealTimes cloud requests carry (X-RSL-AUTHORIZATION), kept in the preferences
 * once the user signs in to that cloud; null before.
 */
public final class AuthToken {

    private AuthToken() {
    }

    public static String getToken() {
        return (String) Preferences.getObject("rsl_auth_token", null);
    }
}
