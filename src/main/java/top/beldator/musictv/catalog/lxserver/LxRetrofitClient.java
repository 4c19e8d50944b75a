package top.beldator.musictv.catalog.lxserver;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.settings.LxServerPreferences;

/** The app-wide face of the LXserver connection: new services and the stored account. */
public final class LxRetrofitClient {

    private LxRetrofitClient() {}

    /** A fresh service for the given address; an unusable address throws IllegalArgumentException. */
    @NonNull
    public static LxApiService createApiService(@NonNull Context context, @Nullable String rawUrl) {
        return LxServerTransport.createApiService(context, rawUrl);
    }

    public static String getServerUrl(Context context) {
        return LxServerPreferences.getServerUrl(context);
    }

    public static String getUsername(Context context) {
        return LxServerPreferences.getUsername(context);
    }

    public static String getPassword(Context context) {
        return LxServerPreferences.getPassword(context);
    }

    public static String getToken(Context context) {
        return LxServerPreferences.getToken(context);
    }

    public static boolean isLoggedIn(Context context) {
        return LxServerPreferences.isLoggedIn(context);
    }
}
