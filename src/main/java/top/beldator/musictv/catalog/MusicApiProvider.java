package top.beldator.musictv.catalog;

import android.content.Context;

import top.beldator.musictv.catalog.direct.DirectApiService;
import top.beldator.musictv.catalog.lxserver.LxRetrofitClient;
import top.beldator.musictv.catalog.lxserver.LxServerTransport;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;

/** The LxApiService of the backend chosen in the settings. */
public final class MusicApiProvider {

    private MusicApiProvider() {}

    /** Null while no backend can answer (no mode chosen and no server address stored). */
    public static LxApiService get(Context context) {
        BackendMode mode = BackendPreferences.getMode(context);
        if (mode == BackendMode.DIRECT_SOURCE) {
            return new DirectApiService(context);
        }
        String serverUrl = LxRetrofitClient.getServerUrl(context);
        if (LxServerTransport.normalizeServerUrl(serverUrl) == null) return null;
        return LxServerTransport.getApiService(context, serverUrl);
    }
}
