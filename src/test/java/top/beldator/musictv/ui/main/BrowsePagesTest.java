/*
 * Drives MainActivity's Search, Ranking and Library pages in a large landscape configuration
 * against the stub servers. launch stores the backend settings, either an lxserver account or a
 * started platforms stub, then builds the activity and clicks a rail tab. column reads one
 * TextView from each laid-out row, waitForColumn advances the main looper until the row count
 * matches, choose clicks a row, and assertPlayerOpened checks that PlayerActivity was the next
 * activity started. The lxserver stub is one process per JVM, so the playlists written here live
 * on in the shared account data for the rest of the run.
 */
package top.beldator.musictv.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.beldator.musictv.testing.StubServers.await;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import top.beldator.musictv.R;
import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.lxserver.LxServerTransport;
import top.beldator.musictv.catalog.model.ListData;
import top.beldator.musictv.catalog.model.Playlist;
import top.beldator.musictv.remote.RemoteWebContract;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.settings.LxServerPreferences;
import top.beldator.musictv.testing.StubServers;
import top.beldator.musictv.ui.player.PlayerActivity;

/** The Search, Ranking and Library tabs against the stand-ins, as the nav rail opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h960dp-land-mdpi")
public class BrowsePagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch(BackendMode mode, String user, String password, int tab) {
        // LXSERVER saves the stub's URL with the given credentials, DIRECT_SOURCE starts the
        // platforms stub on ports 80 and 443, and NONE only sets the mode.
        if (mode == BackendMode.LXSERVER) {
            LxServerPreferences.saveConfig(app, StubServers.lxserver(), user, password, null);
        } else if (mode == BackendMode.DIRECT_SOURCE) {
            StubServers.platforms();
        }
        // The preferences are written before the activity is built, so its pages start with this
        // backend.
        BackendPreferences.setMode(app, mode);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(tab).performClick();
        return activity;
    }

    /** The texts of the shown rows' views with this id. */
    private static List<String> column(MainActivity activity, int listId, int textId) {
        // getChildCount counts only the rows currently laid out, not the adapter's items, so the
        // result is what is on screen.
        RecyclerView list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row must hold a TextView with textId; otherwise findViewById returns null or
            // the cast fails.
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static List<String> waitForColumn(MainActivity activity, int listId, int textId, int size) {
        // This form of await moves the looper clock by 10 ms per loop so layouts run, and fails
        // after twenty seconds.
        await(() -> column(activity, listId, textId).size() == size);
        return column(activity, listId, textId);
    }

    private static void choose(MainActivity activity, int listId, int index) {
        ((RecyclerView) activity.findViewById(listId)).getChildAt(index).performClick();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertPlayerOpened() {
        // getNextStartedActivity takes the next start from the queue, so each call checks one more
        // start; if nothing was started, it returns null and the chained call throws.
        assertEquals(PlayerActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchOffersHotKeywordsAndSuggestionsAndPlaysAResult() throws Exception {
        MainActivity activity = launch(BackendMode.LXSERVER, "", "", R.id.tabSearch);
        // The hot list must fill all nine rows, but only its first two keywords are checked.
        assertEquals(List.of("草原的风", "巴特尔"),
                waitForColumn(activity, R.id.rvHotSearch, R.id.tvBoardName, 9).subList(0, 2));
        // Clicking a hot keyword runs a search for it.
        choose(activity, R.id.rvHotSearch, 1);
        assertEquals(List.of("草原的风", "一路向西"), waitForColumn(activity, R.id.rvSearchResults, R.id.tvSongName, 2));
        // A short page is the last one.
        assertFalse(activity.findViewById(R.id.btnSearchNextPage).isEnabled());
        choose(activity, R.id.rvSearchResults, 1);
        assertPlayerOpened();

        ((EditText) activity.findViewById(R.id.etSearch)).setText("harb");
        assertEquals(List.of("Harbor Lights", "Harbor Lights Tom Hale"),
                waitForColumn(activity, R.id.rvTipSuggestions, R.id.tvBoardName, 2));
        // Picking a suggestion searches for it and hides the suggestion list.
        choose(activity, R.id.rvTipSuggestions, 0);
        assertEquals(List.of("Harbor Lights"), waitForColumn(activity, R.id.rvSearchResults, R.id.tvSongName, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.rvTipSuggestions).getVisibility());

        // A keyword sent from the phone form runs the search and closes the form.
        activity.findViewById(R.id.btnScan).performClick();
        // The form posts to the app's own web server on the loopback port from RemoteWebContract.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + RemoteWebContract.PORT
                + RemoteWebContract.SEARCH_SUBMIT_PATH).openConnection();
        post.setDoOutput(true);
        try (OutputStream body = post.getOutputStream()) {
            // The body is form-encoded, so the plus sign stands for a space in the keyword.
            body.write("keyword=Tom+Hale".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        // Reading the body to the end completes the exchange before the test waits on the page.
        post.getInputStream().readAllBytes();
        assertEquals(List.of("Golden Fields", "Harbor Lights"),
                waitForColumn(activity, R.id.rvSearchResults, R.id.tvSongName, 2));
        assertEquals("Tom Hale", text(activity, R.id.etSearch));
        // The latest dialog is the phone form opened by the scan button, which the submission
        // closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rankingShowsTheBoardsOfTheChosenSourceAndABoardsSongs() {
        MainActivity activity = launch(BackendMode.LXSERVER, "", "", R.id.tabRanking);
        assertEquals(List.of("热歌榜", "新歌榜", "飙升榜"), waitForColumn(activity, R.id.rvBoards, R.id.tvBoardName, 3));
        // The first board is shown at once: kw's songs by plays.
        await(() -> column(activity, R.id.rvSongs, R.id.tvSongName).size() == 6);
        assertEquals("草原的风", column(activity, R.id.rvSongs, R.id.tvSongName).get(0));

        // Clicking the source label switches to KG and reloads the songs, so the test waits for a
        // KG song to appear.
        activity.findViewById(R.id.tvSource).performClick();
        assertEquals("KG", text(activity, R.id.tvSource));
        await(() -> column(activity, R.id.rvSongs, R.id.tvSongName).contains("霓虹深处"));
        choose(activity, R.id.rvSongs, 0);
        assertPlayerOpened();
    }

    @Test
    public void directSourceSearchAsksTheKgAndMgPlatforms() {
        // Direct mode needs no account and starts on the KG platform.
        MainActivity activity = launch(BackendMode.DIRECT_SOURCE, null, null, R.id.tabSearch);
        assertEquals("KG", text(activity, R.id.tvSource));
        ((EditText) activity.findViewById(R.id.etSearch)).setText("林一");
        activity.findViewById(R.id.btnSearch).performClick();
        assertEquals(List.of("海边的风", "夜行列车", "Rain & Sun"),
                waitForColumn(activity, R.id.rvSearchResults, R.id.tvSongName, 3));
        // A second click moves the source on to MG.
        activity.findViewById(R.id.tvSource).performClick();
        assertEquals("MG", text(activity, R.id.tvSource));
        ((EditText) activity.findViewById(R.id.etSearch)).setText("陈默");
        activity.findViewById(R.id.btnSearch).performClick();
        // The check compares whole lists, so results still left from the KG search cannot satisfy
        // it.
        await(() -> column(activity, R.id.rvSearchResults, R.id.tvSongName)
                .equals(List.of("远方的灯", "海盐汽水", "雪夜来信")));
    }

    @Test
    public void directSourceRankingListsEachPlatformsBoardsAndPlaysTheirSongs() {
        MainActivity activity = launch(BackendMode.DIRECT_SOURCE, null, null, R.id.tabRanking);
        assertEquals(List.of("酷狗TOP500", "新歌榜"), waitForColumn(activity, R.id.rvBoards, R.id.tvBoardName, 2));
        assertEquals("山谷回声", waitForColumn(activity, R.id.rvSongs, R.id.tvSongName, 6).get(0));
        choose(activity, R.id.rvSongs, 0);
        assertPlayerOpened();

        // Switching source reloads both the boards and the first board's songs.
        activity.findViewById(R.id.tvSource).performClick();
        await(() -> column(activity, R.id.rvBoards, R.id.tvBoardName).equals(List.of("热歌榜", "尖叫新歌榜")));
        await(() -> column(activity, R.id.rvSongs, R.id.tvSongName).size() == 5);
        choose(activity, R.id.rvSongs, 0);
        assertPlayerOpened();
    }

    @Test
    public void libraryOpensAPlaylistAndRenamesAndDeletesItOnTheServer() throws Exception {
        // The playlist is seeded through the API before launch: a list built from a kw search,
        // saved under the stub account.
        LxApiService api = LxServerTransport.createApiService(app, StubServers.lxserver());
        Playlist run = new Playlist();
        run.setId("playlist_run");
        run.setName("晨跑");
        run.setSongs(api.searchMusic("巴特尔", "kw", 1, 10).execute().body());
        ListData seed = new ListData();
        seed.setUserList(new ArrayList<>(List.of(run)));
        assertTrue(api.updateUserList("小满", "xiaoman2024", null, seed).execute().isSuccessful());

        MainActivity activity = launch(BackendMode.LXSERVER, "小满", "xiaoman2024", R.id.tabLibrary);
        // The default list comes first, then the seeded one; each row shows its song count, which
        // is 2 for the seeded list.
        assertEquals(List.of("我喜欢 (0)", "晨跑 (2)"),
                waitForColumn(activity, R.id.rvPlaylists, R.id.tvPlaylistName, 2));
        choose(activity, R.id.rvPlaylists, 1);
        assertEquals(List.of("草原的风", "一路向西"), waitForColumn(activity, R.id.rvSongs, R.id.tvSongName, 2));
        choose(activity, R.id.rvSongs, 1);
        assertPlayerOpened();

        activity.findViewById(R.id.btnPlaylistRename).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The spaces around the new name are trimmed both in the list and on the server.
        StubServers.firstEditText(rename.getWindow().getDecorView()).setText(" 夜跑 ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> column(activity, R.id.rvPlaylists, R.id.tvPlaylistName).equals(List.of("我喜欢 (0)", "夜跑 (2)")));
        assertEquals("夜跑", api.getUserList("小满", "xiaoman2024", null).execute().body().getUserList().get(0).getName());

        // The playlist is selected again so that delete acts on it.
        choose(activity, R.id.rvPlaylists, 1);
        activity.findViewById(R.id.btnPlaylistDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> column(activity, R.id.rvPlaylists, R.id.tvPlaylistName).equals(List.of("我喜欢 (0)")));
        // After the delete, the server holds no user lists for the account.
        assertTrue(api.getUserList("小满", "xiaoman2024", null).execute().body().getUserList().isEmpty());
    }

    @Test
    public void pagesWithNoBackendSaySo() {
        // With no backend, each tab's no-results text starts with the not-configured message.
        MainActivity activity = launch(BackendMode.NONE, null, null, R.id.tabSearch);
        for (int tab : new int[]{R.id.tabSearch, R.id.tabRanking, R.id.tabLibrary}) {
            activity.findViewById(tab).performClick();
            assertTrue(text(activity, R.id.tvNoResults).startsWith(activity.getString(R.string.settings_not_configured)));
        }
    }
}
