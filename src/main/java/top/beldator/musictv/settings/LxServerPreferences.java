/*
 * Reads and writes the LXserver address, credentials and token as plain strings in one private
 * preference file. The settings migration also reads this file as its legacy file. Getters return
 * empty strings for unset keys.
 */
package top.beldator.musictv.settings;

import android.content.Context;
import android.content.SharedPreferences;

/** Persistent LXserver connection and account configuration. */
public final class LxServerPreferences {

    private static final String PREFS_NAME = "LxMusicPrefs";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_TOKEN = "x-user-token";

    private LxServerPreferences() {}

    public static String getServerUrl(Context context) {
        return prefs(context).getString(KEY_SERVER_URL, "");
    }

    public static String getUsername(Context context) {
        return prefs(context).getString(KEY_USERNAME, "");
    }

    public static String getPassword(Context context) {
        return prefs(context).getString(KEY_PASSWORD, "");
    }

    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, "");
    }

    /**
     * Null is saved as an empty string, which getToken cannot tell apart from no token.
     */
    public static void saveToken(Context context, String token) {
        prefs(context).edit().putString(KEY_TOKEN, token == null ? "" : token).apply();
    }

    public static void saveConfig(
            Context context,
            String serverUrl,
            String username,
            String password,
            String token
    ) {
        // Uses commit so all four values are written together and a storage failure surfaces as an
        // exception.
        boolean persisted = prefs(context).edit()
                .putString(KEY_SERVER_URL, serverUrl)
                .putString(KEY_USERNAME, username)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_TOKEN, token)
                .commit();
        if (!persisted) throw new IllegalStateException("Failed to persist LXserver configuration");
    }

    public static void clearUserInfo(Context context) {
        // Runs the settings migration on this same file before editing it; its result is ignored
        // and sign-out goes ahead either way.
        AppSettingsPreferences.initialize(context);
        prefs(context).edit()
                .remove(KEY_USERNAME)
                .remove(KEY_PASSWORD)
                .remove(KEY_TOKEN)
                .apply();
    }

    /**
     * Both username and password must be non-empty; a stored token alone does not count as logged
     * in.
     */
    public static boolean isLoggedIn(Context context) {
        return !getUsername(context).isEmpty() && !getPassword(context).isEmpty();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
