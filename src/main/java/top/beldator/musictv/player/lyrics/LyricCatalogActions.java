/*
 * Bridges the lyric UI to the catalog service. Each request reads the current username, password
 * and token, sends an asynchronous getLyric call with the caller's parameters, and reports either
 * the three lyric strings or a failure message through the plain Callback. It returns a handle
 * that cancels the underlying call.
 */
package top.beldator.musictv.player.lyrics;

import android.content.Context;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.MusicApiProvider;
import top.beldator.musictv.catalog.lxserver.LxRetrofitClient;
import top.beldator.musictv.catalog.model.LyricInfo;

/**
 * 仅通过 {@link LxApiService} 为歌词 UI 请求取词。该入口仍保持 Retrofit 泛型类型不外泄。
 */
public final class LyricCatalogActions {

    private final LxApiService apiService;
    private final Credentials credentials;

    public LyricCatalogActions(Context context) {
        final Context appContext = context.getApplicationContext();
        this.apiService = MusicApiProvider.get(appContext);
        // The credentials are looked up through LxRetrofitClient on every request rather than
        // captured once, so a login change after construction is used by the next request. Only
        // the application context is held.
        this.credentials = new Credentials() {
            @Override public String username() { return LxRetrofitClient.getUsername(appContext); }
            @Override public String password() { return LxRetrofitClient.getPassword(appContext); }
            @Override public String token() { return LxRetrofitClient.getToken(appContext); }
        };
    }

    /**
     * Takes the service and credentials directly instead of going through MusicApiProvider and
     * LxRetrofitClient.
     */
    LyricCatalogActions(LxApiService apiService, Credentials credentials) {
        this.apiService = apiService;
        this.credentials = credentials;
    }

    public LyricRequestCoordinator.Cancelable request(Map<String, String> params, final Callback callback) {
        Call<LyricInfo> call = apiService.getLyric(
                credentials.username(), credentials.password(), credentials.token(), params);
        call.enqueue(new retrofit2.Callback<LyricInfo>() {
            @Override
            public void onResponse(Call<LyricInfo> c, Response<LyricInfo> response) {
                // A successful status with a null body is treated as a failure too, so a 204 with
                // no body is reported as "HTTP 204", the same way a 404 gives "HTTP 404".
                if (response.isSuccessful() && response.body() != null) {
                    LyricInfo info = response.body();
                    callback.onSuccess(info.getPrimaryLyric(), info.getLxlyric(), info.getTlyric());
                } else {
                    callback.onFailure("HTTP " + response.code());
                }
            }

            @Override
            public void onFailure(Call<LyricInfo> c, Throwable t) {
                // Network and conversion errors pass on only their message, which can itself be
                // null.
                callback.onFailure(t == null ? null : t.getMessage());
            }
        });
        // The returned handle only cancels the Retrofit call, which fits the coordinator's
        // Cancelable type without exposing Call to callers.
        return call::cancel;
    }

    interface Credentials {
        String username();
        String password();
        String token();
    }

    public interface Callback {
        void onSuccess(String lyric, String lxlyric, String tlyric);
        void onFailure(String message);
    }
}
