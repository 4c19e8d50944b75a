/*
 * Tests LyricCatalogActions fetching a song's lyric, translation and word-timed lyric from the
 * lxserver that preferences point to, and reporting a failed request as its message.
 */
package top.beldator.musictv.player.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.settings.LxServerPreferences;
import top.beldator.musictv.testing.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LyricCatalogActionsTest {

    /**
     * Note the reordering: the callback receives lyric, lxlyric, tlyric, but the string joins
     * lyric, tlyric and then lxlyric, each separated by "\n--\n". The assertions depend on this
     * order.
     */
    private static String request(LyricCatalogActions actions, Map<String, String> song) {
        AtomicReference<String> outcome = new AtomicReference<>();
        actions.request(song, new LyricCatalogActions.Callback() {
            @Override public void onSuccess(String lyric, String lxlyric, String tlyric) {
                outcome.set(lyric + "\n--\n" + tlyric + "\n--\n" + lxlyric);
            }
            @Override public void onFailure(String message) { outcome.set(message); }
        });
        return StubServers.await(outcome);
    }

    @Test
    public void requestsTheSongsLyricWithItsTranslationFromTheConfiguredServer() {
        Context context = RuntimeEnvironment.getApplication();
        // The server address, credentials and LXSERVER mode are saved before the constructor runs,
        // because the actions object is built from the context alone.
        LxServerPreferences.saveConfig(context, StubServers.lxserver(), "tester", "secret123", "");
        BackendPreferences.setMode(context, BackendMode.LXSERVER);
        LyricCatalogActions actions = new LyricCatalogActions(context);

        String lyric = request(actions, Map.of("source", "wy", "songmid", "1002", "name", "Paper Moon Parade"));
        // The three checks match the three parts in order: the timed original, the translation
        // after the first separator, and a word-timed line containing "<0,".
        assertTrue(lyric, lyric.startsWith("[00:01.00]Paper moons are marching by\n"));
        assertTrue(lyric, lyric.contains("\n--\n[00:01.00]纸月亮列队走过\n"));
        assertTrue(lyric, lyric.contains("[00:01.000]<0,"));
        // An unknown songmid reaches onFailure with the message "HTTP 404".
        assertEquals("HTTP 404", request(actions, Map.of("source", "wy", "songmid", "0", "name", "无此歌")));
    }
}
