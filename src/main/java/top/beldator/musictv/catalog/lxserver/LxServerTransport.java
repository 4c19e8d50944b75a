/*
 * Builds Retrofit LxApiService instances for an LX server address, after normalizing the address
 * into a base URL. getApiService keeps one Retrofit in static fields and rebuilds it only when the
 * normalized URL changes. createApiService builds a fresh client on every call, and resetClient
 * clears the cached pair. Both factories throw when normalization returns null.
 */
package top.beldator.musictv.catalog.lxserver;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import top.beldator.musictv.catalog.LxApiService;

public final class LxServerTransport {

    private static Retrofit retrofit;
    private static String currentBaseUrl;

    private LxServerTransport() {}

    @NonNull
    public static LxApiService getApiService(@NonNull Context context, @Nullable String rawUrl) {
        String baseUrl = normalizeServerUrl(rawUrl);
        if (baseUrl == null) {
            throw new IllegalStateException("LXserver address is missing or invalid");
        }
        // Reuses the cached Retrofit only for the same normalized URL; any other address replaces
        // both static fields.
        if (retrofit == null || !baseUrl.equals(currentBaseUrl)) {
            currentBaseUrl = baseUrl;
            retrofit = createRetrofit(context, baseUrl);
        }
        return retrofit.create(LxApiService.class);
    }

    @NonNull
    public static LxApiService createApiService(@NonNull Context context, @Nullable String rawUrl) {
        String baseUrl = normalizeServerUrl(rawUrl);
        if (baseUrl == null) {
            throw new IllegalArgumentException("LXserver address is invalid");
        }
        return createRetrofit(context, baseUrl).create(LxApiService.class);
    }

    @Nullable
    public static String normalizeServerUrl(@Nullable String rawUrl) {
        if (rawUrl == null) return null;
        String value = rawUrl.trim();
        if (value.isEmpty()) return null;
        if (!value.regionMatches(true, 0, "http://", 0, 7)
                && !value.regionMatches(true, 0, "https://", 0, 8)) {
            value = "https://" + value;
        }
        HttpUrl parsed = HttpUrl.parse(value);
        // HttpUrl.parse returns null for text it cannot parse; a URL with an empty host is
        // rejected as well.
        if (parsed == null || parsed.host().isEmpty()) return null;
        HttpUrl.Builder builder = parsed.newBuilder().query(null).fragment(null);
        if (!parsed.encodedPath().endsWith("/")) {
            builder.addPathSegment("");
        }
        return builder.build().toString();
    }

    public static void resetClient() {
        retrofit = null;
        currentBaseUrl = null;
    }

    @NonNull
    private static Retrofit createRetrofit(@NonNull Context context, @NonNull String baseUrl) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Full request and response bodies are logged only in debuggable builds.
        boolean debug = (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        logging.setLevel(debug
                ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE);
        // callTimeout caps the whole exchange at 25 s, above the separate connect, read and write
        // limits.
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(25, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
    }
}
