/*
 * Signs out by clearing the stored LXserver username, password and token, keeping the server URL.
 */
package top.beldator.musictv.settings;

import android.content.Context;

public final class LxServerAccountActions {

    private LxServerAccountActions() {}

    public static void signOut(Context context) {
        LxServerPreferences.clearUserInfo(context);
    }
}
