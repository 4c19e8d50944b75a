package top.beldator.musictv.catalog;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

/**
 * Reads a playlist reference from user input: a playlist link of kw, kg, tx, wy or mg (also inside
 * shared text), a short link of those sources that must be expanded first, or a bare list id that
 * takes the selected source.
 */
public final class PlaylistLinkParser {

    private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>，。）)]+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BARE_ID = Pattern.compile("[A-Za-z0-9_]+");

    /** Host suffixes, id patterns (group 1 is the id) and the canonical link of each source. */
    private enum Platform {
        WY("wy", "https://music.163.com/playlist?id=%s", new String[]{"163.com", "163cn.tv"},
                "playlist[^#]*?[?&]id=(\\d+)", "/playlist/(\\d+)"),
        TX("tx", "https://y.qq.com/n/ryqq/playlist/%s", new String[]{"qq.com", "url.cn"},
                "/playlist/(\\d+)", "(?:taoge|playlist)[^#]*?[?&](?:id|disstid)=(\\d+)"),
        KW("kw", "https://www.kuwo.cn/playlist_detail/%s", new String[]{"kuwo.cn"},
                "/playlist(?:_detail)?/(\\d+)", "playlist[^#]*?[?&]pid=(\\d+)"),
        KG("kg", "https://www.kugou.com/yy/special/single/%s.html", new String[]{"kugou.com"},
                "(gcid_[A-Za-z0-9_]+)", "/special/single/(\\d+)", "[?&]specialid=(\\d+)"),
        MG("mg", "https://music.migu.cn/v3/music/playlist/%s", new String[]{"migu.cn"},
                "/playlist/(\\d+)", "playlist[^#]*?[?&](?:playlistId|id)=(\\d+)");

        final String code;
        final String canonical;
        final String[] hosts;
        final Pattern[] patterns;

        Platform(String code, String canonical, String[] hosts, String... patterns) {
            this.code = code;
            this.canonical = canonical;
            this.hosts = hosts;
            this.patterns = new Pattern[patterns.length];
            for (int i = 0; i < patterns.length; i++) {
                this.patterns[i] = Pattern.compile(patterns[i], Pattern.CASE_INSENSITIVE);
            }
        }

        boolean owns(String host) {
            for (String suffix : hosts) {
                if (host.equals(suffix) || host.endsWith("." + suffix)) return true;
            }
            return false;
        }
    }

    private PlaylistLinkParser() {}

    /**
     * A link on a source's host with a recognised playlist id gives a reference; any other link on
     * such a host (a short link) asks for expansion. Links elsewhere, blank input and a bare id
     * without a selected source fail.
     */
    public static Result parse(String input, String selectedSource) throws Failure {
        String text = input == null ? "" : input.trim();
        if (text.isEmpty()) throw new Failure("请输入歌单链接或歌单 ID");
        Matcher url = URL.matcher(text);
        if (url.find()) {
            String link = url.group();
            HttpUrl parsed = HttpUrl.parse(link);
            String host = parsed == null ? "" : parsed.host();
            for (Platform platform : Platform.values()) {
                if (!platform.owns(host)) continue;
                for (Pattern pattern : platform.patterns) {
                    Matcher id = pattern.matcher(link);
                    if (id.find()) return Result.reference(reference(platform, id.group(1)));
                }
                return Result.expansion(link);
            }
            throw new Failure("不支持的歌单链接");
        }
        if (!BARE_ID.matcher(text).matches()) throw new Failure("无法识别歌单链接");
        if (selectedSource == null || selectedSource.trim().isEmpty()) {
            throw new Failure("请先选择歌单所属平台");
        }
        String source = selectedSource.trim().toLowerCase(Locale.ROOT);
        for (Platform platform : Platform.values()) {
            if (platform.code.equals(source)) return Result.reference(reference(platform, text));
        }
        return Result.reference(new PlaylistReference(source, text, null));
    }

    private static PlaylistReference reference(Platform platform, String id) {
        String url = platform == Platform.KG && id.startsWith("gcid_")
                ? "https://m.kugou.com/songlist/" + id + "/"
                : String.format(Locale.ROOT, platform.canonical, id);
        return new PlaylistReference(platform.code, id, url);
    }

    /** Either a final reference or a short link whose redirect target must be parsed again. */
    public static final class Result {
        private final PlaylistReference reference;
        private final String expansionUrl;

        private Result(PlaylistReference reference, String expansionUrl) {
            this.reference = reference;
            this.expansionUrl = expansionUrl;
        }

        static Result reference(PlaylistReference reference) {
            return new Result(reference, null);
        }

        static Result expansion(String url) {
            return new Result(null, url);
        }

        public boolean requiresExpansion() {
            return expansionUrl != null;
        }

        public PlaylistReference getReference() {
            return reference;
        }

        public String getExpansionUrl() {
            return expansionUrl;
        }
    }

    public static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }
}
