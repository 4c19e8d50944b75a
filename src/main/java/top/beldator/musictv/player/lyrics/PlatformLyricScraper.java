/*
 * Finds a lyric for a request by searching each catalog in list order on the worker executor,
 * choosing the best-matching result, and fetching that result's lyric. The first non-blank lyric
 * is reported with the same result's singer and cover. If no catalog yields one, a single failure
 * is reported instead. Both outcomes are delivered on the callback executor. songFields turns a
 * queue item's Bundle into the field map that the catalog's lyric call takes, and choose with
 * normalize does the name and artist matching.
 */
package top.beldator.musictv.player.lyrics;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import top.beldator.musictv.catalog.direct.DirectPlatformCatalog;
import top.beldator.musictv.catalog.model.LyricInfo;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.player.queue.PlaybackExtrasMapper;

/**
 * The external lyric scraper: searches the platform catalogs in turn for the song's name, takes
 * the result that matches it best, and reports that result's lyric, singer and cover.
 */
public final class PlatformLyricScraper implements LyricRequestCoordinator.ExternalScraper {
    /**
     * Pairs of Bundle key and the field name the value is stored under, in the order they enter
     * the map; for example, "pic_url" becomes "img" and "song_id" becomes "id".
     */
    private static final String[][] EXTRA_TO_FIELD = {
            {"song_id", "id"}, {"source", "source"}, {"songmid", "songmid"}, {"original_name", "name"},
            {"singer", "singer"}, {"pic_url", "img"}, {"hash", "hash"}, {"interval", "interval"},
            {"albumId", "albumId"}, {"copyrightId", "copyrightId"}, {"lrcUrl", "lrcUrl"},
            {"mrcUrl", "mrcUrl"}, {"trcUrl", "trcUrl"}};

    private final List<DirectPlatformCatalog> catalogs;
    private final Executor worker;
    private final Executor callbackExecutor;

    public PlatformLyricScraper(List<DirectPlatformCatalog> catalogs, Executor worker, Executor callbackExecutor) {
        this.catalogs = catalogs;
        this.worker = worker;
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public void scrape(LyricRequestCoordinator.Request request, LyricRequestCoordinator.ExternalCallback callback) {
        worker.execute(() -> {
            // This holds across catalogs. A later catalog's exception replaces an earlier one's
            // message, but a catalog that merely finds nothing leaves it as it is.
            String error = "未找到歌词";
            for (DirectPlatformCatalog catalog : catalogs) {
                try {
                    // Only the first page of up to 20 results is searched, and only by song name;
                    // the artist is used only to rank those results in choose.
                    MusicInfo song = choose(catalog.search(request.getSongName(), 1, 20),
                            request.getSongName(), request.getArtist());
                    if (song == null) continue;
                    LyricInfo lyric = catalog.lyric(songFields(PlaybackExtrasMapper.from(song)));
                    String text = lyric == null ? null : lyric.getPrimaryLyric();
                    if (text == null || text.trim().isEmpty()) continue;
                    // Returning here ends the loop, so each scrape reports exactly one success or
                    // one failure, never both.
                    callbackExecutor.execute(() -> callback.onSuccess(song.getSinger(), song.getPicUrl(), text));
                    return;
                } catch (Exception e) {
                    error = e.getMessage();
                }
            }
            // Copied into a local that is never reassigned, because the lambda cannot capture
            // error, which the loop reassigns.
            String message = error;
            callbackExecutor.execute(() -> callback.onFailure(message));
        });
    }

    /**
     * The first result whose name matches (case, spaces and bracketed parts ignored) and whose
     * singer shares the given artist; else the first whose name matches; else none.
     */
    static MusicInfo choose(List<MusicInfo> results, String name, String artist) {
        // A null list and an empty list both give null, which makes the scraper move on to the
        // next catalog.
        if (results == null) return null;
        MusicInfo byName = null;
        String wantedArtist = normalize(artist);
        for (MusicInfo song : results) {
            // Names are compared after normalizing, so "Hello (Live)" and "hello" both become
            // "hello" and match.
            if (!normalize(song.getName()).equals(normalize(name))) continue;
            String singer = normalize(song.getSinger());
            // The singer test checks for a substring in either direction, so a wanted "adele"
            // matches a singer "adele&x". When either side is empty, this test is skipped and only
            // the name fallback applies.
            if (!singer.isEmpty() && !wantedArtist.isEmpty()
                    && (singer.contains(wantedArtist) || wantedArtist.contains(singer))) {
                return song;
            }
            // Only the first name-only match is kept, so results earlier in the list win.
            if (byName == null) byName = song;
        }
        return byName;
    }

    /** A queue item's extras (PlaybackExtrasMapper) under the song's JSON names, as lyric requests take them. */
    public static Map<String, String> songFields(Bundle extras) {
        Map<String, String> fields = new LinkedHashMap<>();
        // Null extras give an empty map, not null.
        if (extras == null) return fields;
        for (String[] pair : EXTRA_TO_FIELD) {
            String value = extras.getString(pair[0]);
            // Null or empty values are left out, so the map holds only fields that actually have a
            // value.
            if (value != null && !value.isEmpty()) fields.put(pair[1], value);
        }
        return fields;
    }

    private static String normalize(String text) {
        // The lazy match drops each bracketed segment separately, so "a(b)c【d】" becomes "ac". The
        // opening and closing marks need not be of the same kind. All whitespace is also removed,
        // and lowercasing with Locale.ROOT keeps the result the same whatever the device's
        // language.
        return text == null ? "" : text.replaceAll("[(（\\[【].*?[)）\\]】]|\\s+", "").toLowerCase(Locale.ROOT);
    }
}
