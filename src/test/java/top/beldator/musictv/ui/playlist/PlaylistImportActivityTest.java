/*
 * Exercises PlaylistImportActivity against the server from StubServers. The first test reaches the
 * screen from MainActivity's library tab, resolves a typed link into a preview and saves it, then
 * sends the same link over HTTP to the app's remote web port and sees it recognised as an earlier
 * import that will be refreshed. resolveAndConfirm is the shared path: wait for the preview,
 * compare name, meta and state, confirm, and wait for the saved message. The other tests follow a
 * short link through redirects and check the state messages for a missing connection, an empty
 * field, a failed read and an unrecognised input.
 */
package top.beldator.musictv.ui.playlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import top.beldator.musictv.R;
import top.beldator.musictv.remote.RemoteWebContract;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.settings.LxServerPreferences;
import top.beldator.musictv.testing.StubServers;
import top.beldator.musictv.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PlaylistImportActivityTest {

    /**
     * The playlist link used twice in the first test: typed after a share prefix, and posted over
     * HTTP.
     */
    private static final String LINK = "https://music.163.com/playlist?id=9001";

    private static String text(PlaylistImportActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * ready is the state line expected before confirming; it differs between the first import,
     * which creates a playlist, and the repeat, which refreshes it.
     */
    private static void resolveAndConfirm(PlaylistImportActivity activity, String ready) {
        StubServers.await(() -> activity.findViewById(R.id.layoutImportPreview).getVisibility() == View.VISIBLE);
        // Name, meta and state are joined with spaces into one string, so a mismatch shows all
        // three fields in a single failure message.
        assertEquals("海边的夜晚 网易云 · 潮汐 · 原歌单 10 首，可导入 10 首，跳过 0 首 " + ready,
                text(activity, R.id.tvImportName) + " " + text(activity, R.id.tvImportMeta) + " "
                        + text(activity, R.id.tvImportState));
        activity.findViewById(R.id.btnImportConfirm).performClick();
        StubServers.await(() -> text(activity, R.id.tvImportState)
                .equals("已保存到「海边的夜晚」：导入 10 首，跳过 0 首"));
    }

    @Test
    public void typedLinkIsSavedAndALinkFromThePhoneRefreshesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LxServerPreferences.saveConfig(app, StubServers.lxserver(), "小满", "xiaoman2024", "");
        BackendPreferences.setMode(app, BackendMode.LXSERVER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabLibrary).performClick();
        // The click only records a started activity; that intent builds the import screen below.
        main.findViewById(R.id.btnImportPlaylist).performClick();
        ActivityController<PlaylistImportActivity> controller = Robolectric.buildActivity(
                PlaylistImportActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        PlaylistImportActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.etPlaylistLink)).setText("分享 " + LINK);
        activity.findViewById(R.id.btnImportResolve).performClick();
        resolveAndConfirm(activity, "将新建歌单「海边的夜晚」");

        // After the scan button is clicked, a POST to localhost on RemoteWebContract.PORT is
        // expected to answer 200 and put the link into the field.
        activity.findViewById(R.id.btnImportScan).performClick();
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + RemoteWebContract.PORT
                + RemoteWebContract.PLAYLIST_IMPORT_SUBMIT_PATH).openConnection();
        post.setDoOutput(true);
        try (OutputStream body = post.getOutputStream()) {
            // The body is form-encoded: link= followed by the URL-encoded link.
            body.write(("link=" + URLEncoder.encode(LINK, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        // Closing the response stream finishes the exchange with the app.
        post.getInputStream().close();
        StubServers.await(() -> text(activity, R.id.etPlaylistLink).equals(LINK));
        // Same playlist and same counts, but the state line now reports that the playlist was
        // imported before and will be refreshed.
        resolveAndConfirm(activity, "已导入过，将刷新歌单「海边的夜晚」");
        controller.pause().stop().destroy();
    }

    @Test
    public void aShortLinkIsFollowedThroughItsRedirectsToThePlaylist() {
        StubServers.platforms();
        Application app = RuntimeEnvironment.getApplication();
        LxServerPreferences.saveConfig(app, StubServers.lxserver(), "小满", "xiaoman2024", "");
        BackendPreferences.setMode(app, BackendMode.LXSERVER);
        // The screen is built directly rather than through MainActivity; it only needs the saved
        // connection.
        PlaylistImportActivity activity = Robolectric.buildActivity(PlaylistImportActivity.class).setup().get();
        // url.cn -> c.y.qq.com -> the tx playlist 7001 of the LXserver stand-in.
        ((TextView) activity.findViewById(R.id.etPlaylistLink)).setText("http://url.cn/Tq4mZ8");
        activity.findViewById(R.id.btnImportResolve).performClick();
        StubServers.await(() -> activity.findViewById(R.id.layoutImportPreview).getVisibility() == View.VISIBLE);
        // The preview name is that of the playlist the redirects end at.
        assertEquals("汽水与夏天", text(activity, R.id.tvImportName));
    }

    @Test
    public void explainsWhatCannotBeImported() {
        // Nothing is saved yet in this test, so the screen reports that a connection must first be
        // set up.
        PlaylistImportActivity unconfigured = Robolectric.buildActivity(PlaylistImportActivity.class).setup().get();
        assertEquals("请先在设置中配置连接", text(unconfigured, R.id.tvImportState));

        Application app = RuntimeEnvironment.getApplication();
        LxServerPreferences.saveConfig(app, StubServers.lxserver(), "小满", "xiaoman2024", "");
        BackendPreferences.setMode(app, BackendMode.LXSERVER);
        PlaylistImportActivity activity = Robolectric.buildActivity(PlaylistImportActivity.class).setup().get();
        activity.findViewById(R.id.btnImportResolve).performClick();
        // Resolving with an empty field asks for a playlist link or ID.
        assertEquals("请输入歌单链接或歌单 ID", text(activity, R.id.tvImportState));
        ((TextView) activity.findViewById(R.id.etPlaylistLink)).setText("404404");
        // With the source forced by btnSourceKw, id 404404 is looked up and reading the playlist
        // fails.
        activity.findViewById(R.id.btnSourceKw).performClick();
        activity.findViewById(R.id.btnImportResolve).performClick();
        StubServers.await(() -> text(activity, R.id.tvImportState).equals("读取歌单失败"));
        // With the automatic source choice, the same bare number ends with a message starting with
        // 无法识别.
        activity.findViewById(R.id.btnSourceAuto).performClick();
        activity.findViewById(R.id.btnImportResolve).performClick();
        StubServers.await(() -> text(activity, R.id.tvImportState).startsWith("无法识别"));
    }
}
