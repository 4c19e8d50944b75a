/*
 * Fetches songs, playlists, chart entries and lyrics from a remote music service through the
 * shared transport, and turns its varied JSON and HTML-embedded payloads into the app's model
 * objects. Each public operation builds a request URL and has the transport fetch JSON or text.
 * Raw song objects then go through mapSongs, which calls mapSong to normalize names, durations and
 * audio qualities before Gson binds each one to MusicInfo. The lenient accessors return empty
 * values instead of throwing, so missing fields fall back to defaults. Lyrics take two requests: a
 * search, then a download of Base64 content.
 */
package top.beldator.musictv.catalog.direct.kg;

import android.text.Html;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import top.beldator.musictv.catalog.direct.DirectHttpTransport;
import top.beldator.musictv.catalog.direct.DirectPlatformCatalog;
import top.beldator.musictv.catalog.model.LyricInfo;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.Playlist;

public final class KgCatalog implements DirectPlatformCatalog {
    private static final Gson GSON = new Gson();
    /**
     * Captures the JSON array assigned to global.data in the playlist page; the lazy match ends at
     * the first "]" that is followed by ";".
     */
    private static final Pattern EMBEDDED_PLAYLIST =
            Pattern.compile("global\\.data\\s*=\\s*(\\[[\\s\\S]*?]);");
    /**
     * Captures the object literal assigned to window.$output, ending at the first "}" that is
     * followed by optional whitespace and ";".
     */
    private static final Pattern MOBILE_PLAYLIST =
            Pattern.compile("window\\.\\$output\\s*=\\s*(\\{[\\s\\S]*?\\})\\s*;");
    private final DirectHttpTransport transport;

    public KgCatalog(DirectHttpTransport transport) {
        this.transport = transport;
    }

    @Override
    public List<MusicInfo> search(String keyword, int page, int limit) throws IOException {
        String url = "https://songsearch.kugou.com/song_search_v2"
                + "?keyword=" + encode(keyword)
                + "&page=" + page
                + "&pagesize=" + limit
                + "&userid=0&clientver=&platform=WebFilter&filter=2"
                + "&iscorrection=1&privilege_filter=0&area_code=1";
        JsonObject response = transport.getJson(url);
        JsonArray lists = array(object(response, "data"), "lists");
        return mapSongs(lists);
    }

    @Override
    public JsonObject playlistList(String tagId, String sortId, int page) throws IOException {
        // A null, empty or "hot" sort becomes "5", and any other value passes through unchanged.
        // Page size is fixed at 20, and a missing total falls back to page * 20 + 20; for example,
        // page 2 gives 60.
        String sort = sortId == null || sortId.isEmpty() || "hot".equals(sortId) ? "5"
                : sortId;
        String url = "http://www2.kugou.kugou.com/yueku/v9/special/getSpecial"
                + "?is_ajax=1&cdn=cdn&t=" + encode(sort)
                + "&c=" + encode(tagId == null ? "" : tagId) + "&p=" + page;
        JsonObject response = transport.getJson(url);
        return playlistResult(mapPlaylists(array(response, "special_db")),
                integer(object(response, "data"), "total", page * 20 + 20), 20, page);
    }

    @Override
    public Playlist playlistDetail(String rawId, int page) throws IOException {
        // Values containing gcid_ or /songlist/ are share links and are read from the mobile page;
        // everything else is treated as a numeric id.
        if (rawId != null && (rawId.contains("gcid_") || rawId.contains("/songlist/"))) {
            return playlistDetailByShareLink(rawId);
        }
        String id = normalizeNumericId(rawId);
        String text = transport.getText(
                "http://www2.kugou.kugou.com/yueku/v9/special/single/" + encode(id) + "-5-9999.html",
                Collections.<String, String>emptyMap());
        Matcher matcher = EMBEDDED_PLAYLIST.matcher(text);
        if (!matcher.find()) {
            throw new IOException("酷狗歌单详情解析失败");
        }
        JsonElement songs;
        try {
            songs = new JsonParser().parse(matcher.group(1));
        } catch (Exception exception) {
            throw new IOException("酷狗歌单歌曲数据无效", exception);
        }
        // A parsed value that is not an array yields an empty song list rather than an error; text
        // that fails to parse has already been turned into an IOException.
        JsonArray songArray = songs.isJsonArray() ? songs.getAsJsonArray() : new JsonArray();
        Playlist playlist = new Playlist();
        playlist.setId(id);
        playlist.setSource("kg");
        // Only songs are read from this page, so the name is a fixed default and the picture,
        // description and creator stay empty.
        playlist.setName("酷狗歌单");
        playlist.setPicUrl("");
        playlist.setDesc("");
        playlist.setCreator("");
        // The count is the raw array size, taken before mapSongs drops non-objects and duplicates,
        // so it can exceed the number of mapped songs.
        playlist.setSongCount(songArray.size());
        playlist.setSongs(mapSongs(songArray));
        return playlist;
    }

    private Playlist playlistDetailByShareLink(String rawId) throws IOException {
        // The match is case-insensitive and stops at the first character outside letters, digits
        // and underscore; for example, text containing gcid_ab12/ yields gcid_ab12.
        String gcid = group(rawId, "(gcid_[A-Za-z0-9_]+)");
        if (gcid == null) {
            throw new IOException("酷狗分享链接缺少 gcid");
        }
        // Values with an http or https scheme are fetched as given; any other value is replaced by
        // a songlist URL rebuilt from the extracted gcid.
        String url = rawId.startsWith("http://") || rawId.startsWith("https://")
                ? rawId : "https://m.kugou.com/songlist/" + gcid + "/";
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36");
        headers.put("Referer", "https://m.kugou.com/");
        String html = transport.getText(url, headers);
        return playlistFromShareHtml(gcid, html);
    }

    /**
     * Static and independent of the transport, so it parses an already fetched page. A null page
     * is treated as empty, fails to match, and throws.
     */
    static Playlist playlistFromShareHtml(String gcid, String html) throws IOException {
        Matcher matcher = MOBILE_PLAYLIST.matcher(html == null ? "" : html);
        if (!matcher.find()) {
            throw new IOException("酷狗分享歌单数据解析失败");
        }
        JsonObject output;
        try {
            output = new JsonParser().parse(matcher.group(1)).getAsJsonObject();
        } catch (Exception exception) {
            throw new IOException("酷狗分享歌单数据无效", exception);
        }
        // Missing info, listinfo or songs collapse to empty containers, giving a default-named
        // playlist with no songs instead of an error.
        JsonObject info = object(output, "info");
        JsonObject listInfo = object(info, "listinfo");
        JsonArray songs = array(info, "songs");
        Playlist playlist = new Playlist();
        playlist.setId(gcid);
        playlist.setSource("kg");
        playlist.setName(string(listInfo, "name", "酷狗歌单"));
        // The picture prefers pic over img, and the creator prefers list_create_username over
        // nickname; both are empty when neither key exists.
        playlist.setPicUrl(first(listInfo, "pic", "img"));
        playlist.setDesc(string(listInfo, "intro", ""));
        playlist.setCreator(first(listInfo, "list_create_username", "nickname"));
        playlist.setSongCount(songs.size());
        playlist.setSongs(mapSongs(songs));
        return playlist;
    }

    @Override
    public List<MusicInfo> boardSongs(String id, int page) throws IOException {
        // The chart id goes into rankid and the page size is fixed at 100.
        String url = "http://mobilecdnbj.kugou.com/api/v3/rank/song"
                + "?version=9108&ranktype=1&plat=0&pagesize=100&area_code=1"
                + "&page=" + page + "&rankid=" + encode(id)
                + "&with_res_tag=0&show_portrait_mv=1";
        JsonObject response = transport.getJson(url);
        return mapSongs(array(object(response, "data"), "info"));
    }

    @Override
    public LyricInfo lyric(Map<String, String> parameters) throws IOException {
        // The "mm:ss" interval is converted to milliseconds for timelength; for example, "03:25"
        // gives 205000.
        int duration = intervalMillis(parameters.get("interval"));
        String searchUrl = "http://lyrics.kugou.com/search?ver=1&man=yes&client=pc"
                + "&keyword=" + encode(parameters.get("name"))
                + "&hash=" + encode(parameters.get("hash"))
                + "&timelength=" + duration
                + "&lrctxt=1";
        JsonObject search = transport.getJson(searchUrl);
        JsonArray candidates = array(search, "candidates");
        // Only the first candidate is used; with no candidates, an empty LyricInfo is returned
        // without a second request.
        if (candidates.size() == 0 || !candidates.get(0).isJsonObject()) {
            return new LyricInfo();
        }
        JsonObject candidate = candidates.get(0).getAsJsonObject();
        String downloadUrl = "http://lyrics.kugou.com/download?ver=1&client=pc"
                + "&id=" + encode(string(candidate, "id", ""))
                + "&accesskey=" + encode(string(candidate, "accesskey", ""))
                + "&fmt=lrc&charset=utf8";
        JsonObject download = transport.getJson(downloadUrl);
        // The content field is Base64-decoded and read as UTF-8; when it is absent, the lyric is
        // never set.
        String encoded = string(download, "content", "");
        LyricInfo info = new LyricInfo();
        if (!encoded.isEmpty()) {
            info.setLyric(new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8));
        }
        return info;
    }

    /**
     * Songs are deduplicated by their "kg:"-prefixed songmid, keeping the first occurrence in
     * input order; a song with an empty songmid is dropped.
     */
    private static List<MusicInfo> mapSongs(JsonArray raw) {
        List<MusicInfo> output = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (JsonElement element : raw) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject song = mapSong(element.getAsJsonObject());
            String key = string(song, "songmid", "");
            if (!key.isEmpty() && seen.add("kg:" + key)) {
                output.add(GSON.fromJson(song, MusicInfo.class));
            }
        }
        return output;
    }

    private static JsonObject mapSong(JsonObject item) {
        // Keys are tried in order, capitalized variants first, so one mapper covers the differing
        // field names of the search, chart and playlist payloads.
        String audioId = first(item, "Audioid", "audio_id", "songmid", "songid");
        // decode unescapes HTML entities and markup in the text fields.
        String singer = decode(first(item, "SingerName", "singername"));
        if (singer.isEmpty()) {
            singer = joinSingers(array(item, "singerinfo"));
        }
        String name = decode(first(item, "SongName", "songname", "name"));
        String singerPrefix = singer.isEmpty() ? "" : singer + " - ";
        // Strips a leading "singer - " from the title; for example, singer "A" and name "A - B"
        // give name "B".
        if (!singerPrefix.isEmpty() && name.startsWith(singerPrefix)) {
            name = name.substring(singerPrefix.length());
        }
        JsonObject song = baseSong(audioId, name, singer);
        song.addProperty("albumName", decode(first(item, "AlbumName", "album_name", "remark")));
        song.addProperty("albumId", first(item, "AlbumID", "album_id"));
        String hash = first(item, "FileHash", "hash");
        song.addProperty("hash", hash);
        String cover = first(item, "Image", "album_sizable_cover", "cover");
        JsonObject transParam = object(item, "trans_param");
        if (cover.isEmpty()) {
            cover = string(transParam, "union_cover", "");
        }
        // The {size} placeholder in cover URLs is replaced with 400.
        song.addProperty("img", cover.replace("{size}", "400"));
        long duration = longFirst(item, "Duration", "duration", "timelen");
        // Values above 10000 are treated as milliseconds; 215000 becomes 215 seconds, while 9000
        // stays as seconds.
        if (duration > 10000) {
            duration = duration / 1000;
        }
        song.addProperty("_interval", duration);
        song.addProperty("interval", formatDuration(duration));

        // add ignores a type it has already seen, so the dedicated size fields win over
        // relate_goods entries of the same type.
        QualityBuilder qualities = new QualityBuilder(song);
        qualities.addIfPositive("128k", longFirst(item, "FileSize", "filesize", "size"), hash);
        qualities.addIfPositive("320k", longFirst(item, "HQFileSize", "320filesize", "filesize_320"),
                first(item, "HQFileHash", "320hash", "hash_320"));
        qualities.addIfPositive("flac", longFirst(item, "SQFileSize", "sqfilesize", "filesize_flac"),
                first(item, "SQFileHash", "sqhash", "hash_flac"));
        qualities.addIfPositive("flac24bit", longFirst(item, "ResFileSize", "filesize_high"),
                first(item, "ResFileHash", "hash_high"));
        for (JsonElement goodElement : array(item, "relate_goods")) {
            if (!goodElement.isJsonObject()) {
                continue;
            }
            JsonObject good = goodElement.getAsJsonObject();
            long bitrate = longFirst(good, "bitrate");
            // Bitrate 900 or more counts as flac, 300 or more as 320k, and anything else as 128k;
            // for example, 320 maps to 320k and 1411 to flac. flac24bit is never produced here.
            String type = bitrate >= 900 ? "flac" : bitrate >= 300 ? "320k" : "128k";
            qualities.addIfPositive(type, longFirst(good, "size"), first(good, "hash"));
        }
        // When no quality had a positive size, a single 128k entry with an empty size and the base
        // hash is added, so the types list is never empty.
        if (qualities.isEmpty()) {
            qualities.add("128k", "", hash);
        }
        // Attaches the collected list and map to the song; the caller serializes the song only
        // after this.
        qualities.finish();
        return song;
    }

    /**
     * Playlists without a specialid are dropped after being built.
     */
    private static JsonArray mapPlaylists(JsonArray raw) {
        JsonArray output = new JsonArray();
        for (JsonElement element : raw) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            JsonObject playlist = new JsonObject();
            playlist.addProperty("source", "kg");
            playlist.addProperty("id", first(item, "specialid"));
            playlist.addProperty("name", decode(first(item, "specialname")));
            playlist.addProperty("img", first(item, "img", "imgurl"));
            playlist.addProperty("desc", decode(first(item, "intro")));
            playlist.addProperty("author", first(item, "nickname", "author"));
            playlist.addProperty("total", integer(item, "songcount", 0));
            playlist.addProperty("play_count", first(item, "total_play_count", "play_count"));
            if (!string(playlist, "id", "").isEmpty()) {
                output.add(playlist);
            }
        }
        return output;
    }

    private static JsonObject baseSong(String audioId, String name, String singer) {
        JsonObject song = new JsonObject();
        song.addProperty("source", "kg");
        song.addProperty("songmid", audioId);
        song.addProperty("id", audioId);
        // An empty or null name becomes a fixed default title, and a null singer becomes an empty
        // string.
        song.addProperty("name", name == null || name.isEmpty() ? "未知歌曲" : name);
        song.addProperty("singer", singer == null ? "" : singer);
        return song;
    }

    private static JsonObject playlistResult(JsonArray list, int total, int pageSize, int page) {
        JsonObject output = new JsonObject();
        output.add("list", list);
        output.addProperty("total", total);
        output.addProperty("limit", pageSize);
        output.addProperty("page", page);
        return output;
    }

    /**
     * Returns a fresh empty array when the key is missing or holds another type, so callers can
     * chain lookups without null checks.
     */
    private static JsonArray array(JsonObject object, String name) {
        return object != null && object.has(name) && object.get(name).isJsonArray()
                ? object.getAsJsonArray(name) : new JsonArray();
    }

    /**
     * The object counterpart of array: a missing or mistyped key yields a new empty object.
     */
    private static JsonObject object(JsonObject object, String name) {
        return object != null && object.has(name) && object.get(name).isJsonObject()
                ? object.getAsJsonObject(name) : new JsonObject();
    }

    /**
     * Joins non-empty singer names with the 、 separator; entries that are not objects are skipped.
     */
    private static String joinSingers(JsonArray array) {
        StringBuilder result = new StringBuilder();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }
            String name = first(element.getAsJsonObject(), "name");
            if (!name.isEmpty()) {
                if (result.length() > 0) {
                    result.append('、');
                }
                result.append(name);
            }
        }
        return result.toString();
    }

    /**
     * Returns the first non-empty value that converts to a string, so numbers come back as text
     * (123 becomes "123"). Objects and arrays throw inside getAsString and are skipped.
     */
    private static String first(JsonObject object, String... names) {
        if (object == null) {
            return "";
        }
        for (String name : names) {
            if (object.has(name) && !object.get(name).isJsonNull()) {
                try {
                    String value = object.get(name).getAsString();
                    if (!value.isEmpty()) {
                        return value;
                    }
                } catch (Exception ignored) {
                    // Try the next compatible field.
                }
            }
        }
        return "";
    }

    /**
     * Unlike first, it returns the first value that parses, even 0, so a present zero in an
     * earlier key stops the search. Non-numeric strings throw and move on to the next key.
     */
    private static long longFirst(JsonObject object, String... names) {
        if (object == null) {
            return 0;
        }
        for (String name : names) {
            if (object.has(name) && !object.get(name).isJsonNull()) {
                try {
                    return object.get(name).getAsLong();
                } catch (Exception ignored) {
                    // Try the next compatible field.
                }
            }
        }
        return 0;
    }

    /**
     * Also falls back when the value exists but is not numeric.
     */
    private static int integer(JsonObject object, String name, int fallback) {
        try {
            return object != null && object.has(name) ? object.get(name).getAsInt() : fallback;
        } catch (Exception exception) {
            return fallback;
        }
    }

    /**
     * An empty value counts as missing and yields the fallback.
     */
    private static String string(JsonObject object, String name, String fallback) {
        String value = first(object, name);
        return value.isEmpty() ? fallback : value;
    }

    private static String group(String value, String expression) {
        if (value == null) {
            return null;
        }
        // Returns capture group 1 of the first match, or null when nothing matches.
        Matcher m = Pattern.compile(expression, Pattern.CASE_INSENSITIVE).matcher(value);
        return m.find() ? m.group(1) : null;
    }

    private static String normalizeNumericId(String raw) {
        if (raw == null) {
            return "";
        }
        // Strips a two-lowercase-letter prefix followed by "__", then "id_", then keeps the text
        // after the last "__"; for example, "kg__id_12345" gives "12345" and "abc__678" gives
        // "678".
        String value = raw.replaceFirst("^[a-z]{2}__", "").replaceFirst("^id_", "");
        int separator = value.lastIndexOf("__");
        return separator >= 0 ? value.substring(separator + 2) : value;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception exception) {
            return fallback;
        }
    }

    private static String encode(String value) throws IOException {
        try {
            // A null value is encoded as an empty string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception exception) {
            throw new IOException("无法编码目录请求", exception);
        }
    }

    private static String decode(String value) {
        return value == null || value.isEmpty() ? "" : Html.fromHtml(value).toString();
    }

    private static String formatDuration(long seconds) {
        // Negative input is clamped to 0, and minutes are not wrapped into hours; for example, 205
        // gives "03:25" and 3725 gives "62:05".
        long safe = Math.max(0, seconds);
        return String.format(Locale.US, "%02d:%02d", safe / 60, safe % 60);
    }

    private static String formatSize(long bytes) {
        // Sizes are divided by 1048576; for example, 4194304 bytes gives "4.00 MB". A non-positive
        // size gives an empty string.
        return bytes <= 0 ? "" : String.format(Locale.US, "%.2f MB", bytes / 1048576.0);
    }

    private static long intervalSeconds(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        long total = 0;
        // Each colon-separated part acts as a base-60 digit, and non-numeric parts count as 0; for
        // example, "1:02:03" gives 3723.
        for (String part : value.split(":")) {
            total = total * 60 + parseInt(part, 0);
        }
        return total;
    }

    private static int intervalMillis(String value) {
        // The multiplication happens in long arithmetic and is clamped to Integer.MAX_VALUE, so
        // very long intervals cannot wrap negative.
        return (int) Math.min(Integer.MAX_VALUE, intervalSeconds(value) * 1000);
    }

    /**
     * Collects audio qualities both as an ordered list and as a map keyed by type, and keeps the
     * two in step.
     */
    private static final class QualityBuilder {
        private final JsonObject song;
        private final JsonArray list = new JsonArray();
        private final JsonObject details = new JsonObject();

        QualityBuilder(JsonObject song) {
            this.song = song;
        }

        void addIfPositive(String type, long bytes, String hash) {
            if (bytes > 0) {
                add(type, formatSize(bytes), hash);
            }
        }

        void add(String type, String size, String hash) {
            // The first entry for a type wins, and later duplicates are ignored.
            if (details.has(type)) {
                return;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("type", type);
            entry.addProperty("size", size == null ? "" : size);
            // The hash is omitted rather than stored empty.
            if (hash != null && !hash.isEmpty()) {
                entry.addProperty("hash", hash);
            }
            list.add(entry);
            JsonObject detail = new JsonObject();
            detail.addProperty("size", size == null ? "" : size);
            if (hash != null && !hash.isEmpty()) {
                detail.addProperty("hash", hash);
            }
            details.add(type, detail);
        }

        boolean isEmpty() {
            return list.size() == 0;
        }

        void finish() {
            // types holds the ordered entries and _types the per-type size and hash map.
            song.add("types", list);
            song.add("_types", details);
        }
    }
}
