/*
 * Fetches song searches, playlist listings, playlist details, board song lists and lyrics from a
 * remote music catalog over the shared HTTP transport, and turns its JSON into the app's model
 * types. Every song record, whatever endpoint it came from, goes through mapSong, which builds one
 * flat JSON object from fields that may appear under several alternative keys. mapSongs then drops
 * duplicates and binds each object to MusicInfo through Gson. Missing or wrongly typed JSON nodes
 * become empty objects, empty arrays, empty strings or zero, so a sparse response gives empty
 * results rather than exceptions.
 */
package top.beldator.musictv.catalog.direct.mg;

import android.text.Html;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import top.beldator.musictv.catalog.direct.DirectHttpTransport;
import top.beldator.musictv.catalog.direct.DirectPlatformCatalog;
import top.beldator.musictv.catalog.model.LyricInfo;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.Playlist;

/**
 * Holds no state beyond the injected transport, so one instance can serve repeated calls.
 */
public final class MgCatalog implements DirectPlatformCatalog {
    /**
     * Shared converter that binds each flat song object built by mapSong to MusicInfo by matching
     * property names.
     */
    private static final Gson GSON = new Gson();
    private final DirectHttpTransport transport;

    public MgCatalog(DirectHttpTransport transport) { this.transport = transport; }

    @Override
    public List<MusicInfo> search(String keyword, int page, int limit) throws IOException {
        // The searchSwitch JSON turns on song results only, and it is URL-encoded along with the
        // keyword so braces and quotes survive in the query string.
        String url = "https://app.c.nf.migu.cn/MIGUM2.0/v1.0/content/search_all.do?isCopyright=1&isCorrect=1&pageNo="
                + page + "&pageSize=" + limit + "&searchSwitch=" + encode("{\"song\":1,\"album\":0,\"singer\":0,\"tagSong\":0,\"mvSong\":0,\"songlist\":0,\"bestShow\":0}")
                + "&sort=0&text=" + encode(keyword);
        JsonArray resultList = array(object(transport.getJson(url), "songResultData"), "resultList");
        JsonArray songs = new JsonArray();
        // resultList holds arrays of songs rather than songs, so it is flattened one level;
        // entries that are not arrays are ignored.
        for (JsonElement element : resultList) {
            if (!element.isJsonArray()) continue;
            for (JsonElement child : element.getAsJsonArray()) songs.add(child);
        }
        return mapSongs(songs);
    }

    @Override
    public JsonObject playlistList(String tagId, String sortId, int page) throws IOException {
        // A null or empty tag selects the recommended playlist page; otherwise the tag-filtered
        // listing is used with the tag encoded.
        String url = tagId == null || tagId.isEmpty()
                ? "https://app.c.nf.migu.cn/pc/bmw/page-data/playlist-square-recommend/v1.0?templateVersion=2&pageNo=" + page
                : "https://app.c.nf.migu.cn/pc/v1.0/template/musiclistplaza-listbytag/release?pageNumber=" + page + "&templateVersion=2&tagId=" + encode(tagId);
        JsonArray list = new JsonArray();
        // Playlist entries can sit at any depth of the data tree, so the whole tree is walked,
        // with a fresh set that removes repeat ids within this one response.
        collectPlaylists(object(transport.getJson(url), "data"), list, new LinkedHashSet<>());
        // The service gives no total here, so it is estimated with a fixed page size of 30: on
        // page 2, a full page of 30 items reports 90, while 12 items report 60.
        return playlistResult(list, page * 30 + (list.size() >= 30 ? 30 : 0), 30, page);
    }

    @Override
    public Playlist playlistDetail(String id, int page) throws IOException {
        // Prefixed ids such as "mg__id_123" become the bare "123" before they are used in either
        // request.
        String normalizedId = normalizeNumericId(id);
        Map<String, String> headers = headers();
        // The song list and the playlist info come from two separate requests sent with the same
        // headers; a page size of 1000 aims to fetch the whole list at once.
        JsonObject songData = object(transport.getJson("https://app.c.nf.migu.cn/MIGUM3.0/resource/playlist/song/v2.0?pageNo=" + page + "&pageSize=1000&playlistId=" + encode(normalizedId), headers), "data");
        JsonObject info = object(transport.getJson("https://c.musicapp.migu.cn/MIGUM3.0/resource/playlist/v2.0?playlistId=" + encode(normalizedId), headers), "data");
        Playlist playlist = new Playlist();
        playlist.setId(normalizedId);
        playlist.setSource("mg");
        playlist.setName(string(info, "title", "咪咕歌单"));
        playlist.setPicUrl(string(object(info, "imgItem"), "img", ""));
        playlist.setDesc(string(info, "summary", ""));
        playlist.setCreator(string(info, "ownerName", ""));
        // The count comes from the server's totalCount, not from the mapped list, so it can differ
        // once duplicates or records without an id are dropped.
        playlist.setSongCount(integer(songData, "totalCount", 0));
        playlist.setSongs(mapSongs(array(songData, "songList")));
        return playlist;
    }

    @Override
    public List<MusicInfo> boardSongs(String id, int page) throws IOException {
        String url = "https://app.c.nf.migu.cn/MIGUM2.0/v1.0/content/querycontentbyId.do?columnId=" + encode(id) + "&needAll=0";
        JsonArray contents = array(object(transport.getJson(url), "columnInfo"), "contents");
        JsonArray items = new JsonArray();
        for (JsonElement element : contents) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            // Board entries may wrap the song in an objectInfo object; that inner object is used
            // when present, and otherwise the entry itself is used.
            items.add(object.has("objectInfo") && object.get("objectInfo").isJsonObject() ? object.getAsJsonObject("objectInfo") : object);
        }
        return mapSongs(items);
    }

    @Override
    public LyricInfo lyric(Map<String, String> song) throws IOException {
        LyricInfo lyric = new LyricInfo();
        String lrcUrl = song.get("lrcUrl");
        if (lrcUrl != null && !lrcUrl.isEmpty()) lyric.setLyric(transport.getText(lrcUrl, headers()));
        String trcUrl = song.get("trcUrl");
        if (trcUrl != null && !trcUrl.isEmpty()) lyric.setTlyric(transport.getText(trcUrl, headers()));
        return lyric;
    }

    /**
     * Preserves the server's order and keeps only the first song for each songmid; records whose
     * mapped songmid is empty are dropped.
     */
    private List<MusicInfo> mapSongs(JsonArray raw) {
        List<MusicInfo> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (JsonElement element : raw) {
            if (!element.isJsonObject()) continue;
            JsonObject song = mapSong(element.getAsJsonObject());
            String mid = string(song, "songmid", "");
            if (mid.isEmpty() || !seen.add("mg:" + mid)) continue;
            result.add(GSON.fromJson(song, MusicInfo.class));
        }
        return result;
    }

    /**
     * Each field is read from a chain of fallback keys, because different endpoints name the same
     * data differently; singer falls back through three list forms joined by name.
     */
    private static JsonObject mapSong(JsonObject song) {
        String id = first(song, "songId", "id");
        String singer = first(song, "singer");
        if (singer.isEmpty()) singer = joinNames(array(song, "singerList"), "name");
        if (singer.isEmpty()) singer = joinNames(array(song, "singers"), "name");
        if (singer.isEmpty()) singer = joinNames(array(song, "artists"), "name");
        JsonObject out = baseSong(id, first(song, "songName", "name"), singer);
        JsonArray albums = array(song, "albums");
        // Only the first album entry is consulted, and only when the song lacks a direct album
        // name or id.
        JsonObject album = albums.size() > 0 && albums.get(0).isJsonObject() ? albums.get(0).getAsJsonObject() : new JsonObject();
        out.addProperty("albumName", first(song, "album"));
        // addProperty replaces the earlier empty value, so the album fallback overwrites rather
        // than adds a second key.
        if (string(out, "albumName", "").isEmpty()) out.addProperty("albumName", first(album, "name"));
        out.addProperty("albumId", first(song, "albumId"));
        if (string(out, "albumId", "").isEmpty()) out.addProperty("albumId", first(album, "id"));
        out.addProperty("copyrightId", first(song, "copyrightId"));
        out.addProperty("lrcUrl", first(song, "lrcUrl", "lyricUrl"));
        out.addProperty("mrcUrl", first(song, "mrcUrl", "mrcurl"));
        out.addProperty("trcUrl", first(song, "trcUrl"));
        String img = first(song, "img3", "img2", "img1");
        JsonArray imgItems = array(song, "imgItems");
        if (img.isEmpty() && imgItems.size() > 0 && imgItems.get(0).isJsonObject()) img = first(imgItems.get(0).getAsJsonObject(), "img");
        JsonArray albumImgs = array(song, "albumImgs");
        if (img.isEmpty() && albumImgs.size() > 0 && albumImgs.get(0).isJsonObject()) img = first(albumImgs.get(0).getAsJsonObject(), "img");
        // Relative image paths are made absolute by prefixing a fixed image host; empty paths and
        // full http URLs are kept as they are.
        out.addProperty("img", img.isEmpty() || img.startsWith("http") ? img : "https://d.musicapp.migu.cn" + img);
        long seconds = longFirst(song, "duration");
        // When duration is absent or zero, the colon-separated length is used instead, e.g.
        // "03:25" gives 205 seconds, which formats back to "03:25".
        if (seconds == 0) seconds = intervalSeconds(first(song, "length"));
        out.addProperty("interval", formatDuration(seconds));
        JsonArray formats = array(song, "audioFormats");
        if (formats.size() == 0) formats = array(song, "newRateFormats");
        if (formats.size() == 0) formats = array(song, "rateFormats");
        QualityBuilder quality = new QualityBuilder(out);
        for (JsonElement element : formats) {
            if (!element.isJsonObject()) continue;
            JsonObject format = element.getAsJsonObject();
            String type = first(format, "formatType");
            // Each format label maps to a quality code; unknown labels yield null and are skipped.
            String code = "PQ".equals(type) ? "128k" : "HQ".equals(type) ? "320k" : "SQ".equals(type) ? "flac" : ("ZQ".equals(type) || "ZQ24".equals(type) ? "flac24bit" : null);
            if (code == null) continue;
            // Size is taken from the first of these keys holding a number, then shown in
            // megabytes, or empty when it is zero.
            long size = longFirst(format, "asize", "androidSize", "size", "isize");
            quality.add(code, formatSize(size));
        }
        // A song with no recognised format still gets a 128k entry with an empty size, so the
        // types list is never empty.
        if (quality.isEmpty()) quality.add("128k", "");
        quality.finish();
        return out;
    }

    /**
     * Depth-first walk over arrays and objects; a matching object is recorded and its children are
     * still searched, so nested playlists are also found.
     */
    private static void collectPlaylists(JsonElement node, JsonArray out, Set<String> seen) {
        if (node == null || node.isJsonNull()) return;
        if (node.isJsonArray()) {
            for (JsonElement child : node.getAsJsonArray()) collectPlaylists(child, out, seen);
            return;
        }
        if (!node.isJsonObject()) return;
        JsonObject object = node.getAsJsonObject();
        String resType = first(object, "resType");
        String resId = first(object, "resId");
        String action = first(object, "action");
        // An object counts as a playlist when it has a non-empty resId and either resType 2021 or
        // an action containing song-list-info; the seen set skips ids already added.
        if (("2021".equals(resType) || action.contains("song-list-info")) && !resId.isEmpty() && seen.add(resId)) {
            JsonObject item = new JsonObject();
            item.addProperty("id", resId);
            item.addProperty("source", "mg");
            item.addProperty("name", first(object, "txt", "title"));
            item.addProperty("img", first(object, "img", "imageUrl"));
            item.addProperty("desc", first(object, "txt2"));
            item.addProperty("author", "");
            out.add(item);
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (entry.getValue().isJsonArray() || entry.getValue().isJsonObject()) collectPlaylists(entry.getValue(), out, seen);
        }
    }

    private static JsonObject playlistResult(JsonArray list, int total, int limit, int page) {
        JsonObject out = new JsonObject();
        out.add("list", list);
        out.addProperty("total", total);
        out.addProperty("limit", limit);
        out.addProperty("page", page);
        return out;
    }

    private static JsonObject baseSong(String id, String name, String singer) {
        JsonObject out = new JsonObject();
        out.addProperty("source", "mg");
        out.addProperty("songmid", id);
        out.addProperty("id", id);
        // Empty names get a fixed placeholder, while a null singer becomes an empty string.
        out.addProperty("name", name == null || name.isEmpty() ? "未知歌曲" : name);
        out.addProperty("singer", singer == null ? "" : singer);
        return out;
    }

    private static String normalizeNumericId(String id) {
        if (id == null) return "";
        // Removes a leading two-letter prefix with a double underscore, then a leading id_, then
        // keeps only the text after the last double underscore, e.g. "ab__x__77" gives "77".
        String out = id.replaceFirst("^[a-z]{2}__", "").replaceFirst("^id_", "");
        int index = out.lastIndexOf("__");
        return index >= 0 ? out.substring(index + 2) : out;
    }

    /**
     * Builds a new mutable map on each call, so callers never share one headers instance.
     */
    private static Map<String, String> headers() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 13_2_3 like Mac OS X) AppleWebKit/605.1.15 Mobile/15E148 Safari/604.1");
        headers.put("Referer", "https://m.music.migu.cn/");
        return headers;
    }

    /**
     * Returns a new empty object when the root is null or the key is missing or not an object, so
     * chained lookups never meet null.
     */
    private static JsonObject object(JsonObject root, String key) {
        return root != null && root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray array(JsonObject root, String key) {
        return root != null && root.has(key) && root.get(key).isJsonArray() ? root.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * Returns the first key whose value is non-null and reads as a non-empty string; values that
     * cannot be read as a string are skipped instead of failing.
     */
    private static String first(JsonObject root, String... keys) {
        if (root == null) return "";
        for (String key : keys) {
            if (root.has(key) && !root.get(key).isJsonNull()) {
                try {
                    String value = root.get(key).getAsString();
                    if (!value.isEmpty()) return value;
                } catch (Exception ignored) { }
            }
        }
        return "";
    }

    /**
     * Unlike first, this returns at the first key that parses as a number, even when it is zero,
     * so later keys are not tried after a present zero.
     */
    private static long longFirst(JsonObject root, String... keys) {
        if (root == null) return 0;
        for (String key : keys) {
            if (root.has(key) && !root.get(key).isJsonNull()) {
                try {
                    return root.get(key).getAsLong();
                } catch (Exception ignored) { }
            }
        }
        return 0;
    }

    private static String string(JsonObject root, String key, String fallback) {
        String value = first(root, key);
        return value.isEmpty() ? fallback : value;
    }

    /**
     * Returns the fallback when the key is missing or its value is not a number.
     */
    private static int integer(JsonObject root, String key, int fallback) {
        try {
            return root != null && root.has(key) ? root.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String encode(String value) throws IOException {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            // Failures are rethrown as IOException, the type the public methods already declare.
            throw new IOException("无法编码目录请求", e);
        }
    }

    /**
     * Joins names with an ideographic comma, reading key, author_name or singername from each
     * entry, then decodes HTML entities in the joined text.
     */
    private static String joinNames(JsonArray array, String key) {
        StringBuilder out = new StringBuilder();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            String name = first(element.getAsJsonObject(), key, "author_name", "singername");
            if (name.isEmpty()) continue;
            if (out.length() > 0) out.append('、');
            out.append(name);
        }
        return decode(out.toString());
    }

    private static String decode(String value) {
        if (value == null || value.isEmpty()) return "";
        return Html.fromHtml(value).toString();
    }

    private static String formatDuration(long seconds) {
        long total = Math.max(0, seconds);
        // Negative input clamps to zero; minutes are not capped, so 6000 seconds gives "100:00".
        return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }

    private static String formatSize(long bytes) {
        if (bytes <= 0) return "";
        // Converts with 1024-based units, e.g. 5242880 bytes gives "5.00 MB".
        return String.format(Locale.US, "%.2f MB", bytes / 1024d / 1024d);
    }

    private static long intervalSeconds(String interval) {
        if (interval == null || interval.isEmpty()) return 0;
        long total = 0;
        // Each part multiplies the running total by 60, so "1:02:03" gives 3723; an unparseable
        // part counts as 0.
        for (String part : interval.split(":")) total = total * 60 + parseInt(part, 0);
        return total;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Collects quality entries into an ordered list and a map keyed by type, and writes both onto
     * the song when finish is called.
     */
    private static final class QualityBuilder {
        private final JsonArray list = new JsonArray();
        private final JsonObject details = new JsonObject();
        private final JsonObject song;

        QualityBuilder(JsonObject song) {
            this.song = song;
        }

        void add(String type, String size) {
            // The first size added for a quality code wins; later formats that map to the same
            // code, such as ZQ and ZQ24, are ignored.
            if (details.has(type)) return;
            JsonObject item = new JsonObject();
            item.addProperty("type", type);
            item.addProperty("size", size == null ? "" : size);
            list.add(item);
            JsonObject detail = new JsonObject();
            detail.addProperty("size", size == null ? "" : size);
            details.add(type, detail);
        }

        boolean isEmpty() {
            return list.size() == 0;
        }

        void finish() {
            // Must run after all add calls; the song keeps references to these containers, so it
            // stores types as a list and _types as a lookup by code.
            song.add("types", list);
            song.add("_types", details);
        }
    }
}
