/*
 * Checks PlaylistPlayCountFormatter on Playlist objects that Gson parses, once from the first
 * entry of the server's tx hot list and once from hand-written JSON covering which field wins and
 * the zero case.
 */
package top.beldator.musictv.ui.presentation;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.lxserver.LxServerTransport;
import top.beldator.musictv.catalog.model.Playlist;
import top.beldator.musictv.testing.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistPlayCountFormatterTest {

    private static String format(String json) {
        return PlaylistPlayCountFormatter.format(new Gson().fromJson(json, Playlist.class));
    }

    @Test
    public void squarePlaylistsShowTheirPlayCounts() throws Exception {
        LxApiService api = LxServerTransport.createApiService(
                RuntimeEnvironment.getApplication(), StubServers.lxserver());
        JsonObject square = new Gson().fromJson(
                api.getSongList("tx", "", "hot", 1).execute().body().string(), JsonObject.class);
        Playlist first = new Gson().fromJson(square.getAsJsonArray("list").get(0), Playlist.class);
        assertEquals("汽水与夏天 3.3亿 4", first.getName() + " "
                + PlaylistPlayCountFormatter.format(first) + " " + first.getSongCount());

        // With info.playCount, play_count and playCount all present, the text under info is what
        // is shown; a zero count gives an empty string.
        assertEquals("3万", format("{\"info\":{\"playCount\":\"3万\"},\"play_count\":\"9\",\"playCount\":5}"));
        assertEquals("", format("{\"playCount\":0}"));
    }
}
