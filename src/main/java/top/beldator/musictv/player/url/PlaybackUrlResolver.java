package top.beldator.musictv.player.url;

import android.content.Context;
import android.net.Uri;

import androidx.media3.datasource.DataSpec;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;

import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.MusicApiProvider;
import top.beldator.musictv.settings.AppSettingsPreferences;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.source.SourceRuntimeManager;

/**
 * Turns a queue item's song URI (see SongMediaItems) into a playable address at the preferred
 * quality, asked of the server or of the active source script. Runs on the loader thread; any
 * failure is an IOException and so a playback error. Other URIs pass through unchanged.
 */
public final class PlaybackUrlResolver {
    public static final String SCHEME = "musictv";

    private final Context context;
    private final AppSettingsPreferences settings;

    public PlaybackUrlResolver(Context context) {
        this.context = context.getApplicationContext();
        this.settings = new AppSettingsPreferences(context);
    }

    public DataSpec resolve(DataSpec dataSpec) throws IOException {
        Uri uri = dataSpec.uri;
        if (!SCHEME.equals(uri.getScheme())) {
            return dataSpec;
        }
        Map<String, String> song = new LinkedHashMap<>();
        for (String key : uri.getQueryParameterNames()) {
            song.put(key, uri.getQueryParameter(key));
        }
        String source = song.get("source");
        String quality = settings.getPreferredQuality().getStorageValue();
        String url = BackendPreferences.getMode(context) == BackendMode.DIRECT_SOURCE
                ? SourceRuntimeManager.get(context).resolveUrl(source, song, quality)
                : askServer(source, song.get("songmid"), quality);
        return dataSpec.withUri(Uri.parse(url));
    }

    private String askServer(String source, String songmid, String quality) throws IOException {
        LxApiService api = MusicApiProvider.get(context);
        if (api == null) {
            throw new IOException("没有可用的服务器");
        }
        Response<ResponseBody> response = api.getMusicUrl(source, songmid, quality).execute();
        if (!response.isSuccessful() || response.body() == null) {
            // Not found: no retry will give this song an address, so the player fails at once.
            throw new FileNotFoundException("服务器没有给出播放地址：HTTP " + response.code());
        }
        try (ResponseBody body = response.body()) {
            JsonObject json = JsonParser.parseString(body.string()).getAsJsonObject();
            return json.get("url").getAsString();
        } catch (RuntimeException malformed) {
            throw new IOException("服务器的播放地址无法读取", malformed);
        }
    }
}
