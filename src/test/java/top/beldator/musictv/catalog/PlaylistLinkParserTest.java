/*
 * Checks PlaylistLinkParser on share texts, desktop and mobile links, short links and bare ids,
 * and checks that PlaylistLinkResolver follows redirects and stops on a loop. The parse helper
 * turns each outcome into one comparable string, so a single assertEquals covers the kind of
 * result and its data.
 */
package top.beldator.musictv.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlaylistLinkParserTest {

    /**
     * Yields "expand " plus the URL when a short link must be fetched, the identity key and
     * canonical URL when resolved, or "failure"; source only names the platform for bare ids, as
     * the first case shows: passing "kg" still gives a "wy" key from the link's host.
     */
    private static String parse(String input, String source) {
        try {
            PlaylistLinkParser.Result result = PlaylistLinkParser.parse(input, source);
            if (result.requiresExpansion()) return "expand " + result.getExpansionUrl();
            PlaylistReference reference = result.getReference();
            return reference.identityKey() + " " + reference.getCanonicalUrl();
        } catch (PlaylistLinkParser.Failure failure) {
            return "failure";
        }
    }

    @Test
    public void parsesLinksShortLinksAndBareIds() {
        // The link is picked out of the surrounding share text, and the mobile host and extra
        // query parameters are normalized away in the canonical URL.
        assertEquals("wy:9001 https://music.163.com/playlist?id=9001",
                parse("分享歌单《海边》: https://y.music.163.com/m/playlist?id=9001&userid=5 (@网易云音乐)", "kg"));
        assertEquals("tx:7001 https://y.qq.com/n/ryqq/playlist/7001", parse("https://y.qq.com/n/ryqq/playlist/7001", null));
        assertEquals("tx:8 https://y.qq.com/n/ryqq/playlist/8",
                parse("https://i.y.qq.com/n2/m/share/details/taoge.html?hosteuin=x&id=8", null));
        assertEquals("kw:5001 https://www.kuwo.cn/playlist_detail/5001", parse("http://www.kuwo.cn/playlist_detail/5001", null));
        assertEquals("kg:3001 https://www.kugou.com/yy/special/single/3001.html",
                parse("https://www.kugou.com/yy/special/single/3001.html", null));
        // The query is dropped, but the non-numeric id and the trailing slash are kept.
        assertEquals("kg:gcid_3zk8qa https://m.kugou.com/songlist/gcid_3zk8qa/",
                parse("https://m.kugou.com/songlist/gcid_3zk8qa/?src_cid=1", null));
        assertEquals("mg:6001 https://music.migu.cn/v3/music/playlist/6001",
                parse("https://m.music.migu.cn/v4/music/playlist/6001", null));
        // A short link cannot be mapped offline, so the result asks for expansion with the URL cut
        // out of the text.
        assertEquals("expand https://163cn.tv/abc", parse("看看 https://163cn.tv/abc", "wy"));
        // A bare id is trimmed and the source matched without regard to case: " 123 " with "KW"
        // gives kw:123.
        assertEquals("kw:123 https://www.kuwo.cn/playlist_detail/123", parse(" 123 ", "KW"));
        // Failures: a bare id with an empty source, a host no platform owns, and text of two
        // words.
        assertEquals("failure", parse("123", ""));
        assertEquals("failure", parse("https://example.com/playlist?id=1", "wy"));
        assertEquals("failure", parse("两个 词", "wy"));
    }

    @Test
    public void resolverFollowsShortLinksToTheirPlaylist() throws Exception {
        List<String> followed = new ArrayList<>();
        // The fetcher records each URL and returns the next location: the short link leads to an
        // intermediate link, which leads to a playlist page, so resolving takes two fetches and
        // ends at mg:77.
        PlaylistLinkResolver resolver = new PlaylistLinkResolver(url -> {
            followed.add(url);
            return url.contains("163cn") ? "https://c.migu.cn/next" : "https://music.migu.cn/v3/music/playlist/77";
        });
        assertEquals("mg:77", resolver.resolve("https://163cn.tv/x", null).identityKey());
        assertEquals(List.of("https://163cn.tv/x", "https://c.migu.cn/next"), followed);
        try {
            // A fetcher that returns the same URL never reaches a playlist, so the resolver must
            // give up with TOO_MANY_REDIRECTS instead of looping.
            new PlaylistLinkResolver(url -> url).resolve("https://url.cn/loop", null);
            fail();
        } catch (PlaylistLinkResolver.Failure failure) {
            assertTrue(failure.getKind() == PlaylistLinkResolver.Kind.TOO_MANY_REDIRECTS);
        }
    }
}
