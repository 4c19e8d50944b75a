/*
 * Robolectric tests that go from the song square tab to PlaylistDetailActivity. Each test first
 * picks a backend: an LX server config from StubServers.lxserver, or direct-source mode after
 * StubServers.platforms. It then opens MainActivity, switches to the square tab and waits for
 * rvPlaylists to fill. Robolectric does not launch started activities itself, so each detail page
 * is built from the intent MainActivity started. Lists and toasts arrive asynchronously, so every
 * count and message is polled with StubServers.await.
 */
package top.beldator.musictv.ui.square;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import top.beldator.musictv.R;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.settings.LxServerPreferences;
import top.beldator.musictv.testing.StubServers;
import top.beldator.musictv.ui.main.MainActivity;
import top.beldator.musictv.ui.player.PlayerActivity;
import top.beldator.musictv.ui.playlist.PlaylistDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class SongSquareFragmentTest {

    @Test
    public void squarePlaylistOpensPlaysAndIsCollectedThenOverwritten() {
        Application app = RuntimeEnvironment.getApplication();
        // Saves the server config with an empty token and selects the LX server backend before
        // MainActivity is built.
        LxServerPreferences.saveConfig(app, StubServers.lxserver(), "小满", "xiaoman2024", "");
        BackendPreferences.setMode(app, BackendMode.LXSERVER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabSongSquare).performClick();
        RecyclerView square = main.findViewById(R.id.rvPlaylists);
        // The server returns two playlists; the check waits for both rows to be attached.
        StubServers.await(() -> square.getChildCount() == 2);
        // Joins the names and play counts of both rows so one assertion covers all four labels.
        assertEquals("在路上 23.1万 雨季 1.9万", text(square.getChildAt(0), R.id.tvPlaylistName) + " "
                + text(square.getChildAt(0), R.id.tvPlaylistPlayCount) + " "
                + text(square.getChildAt(1), R.id.tvPlaylistName) + " "
                + text(square.getChildAt(1), R.id.tvPlaylistPlayCount));

        square.getChildAt(0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        PlaylistDetailActivity detail = Robolectric.buildActivity(PlaylistDetailActivity.class, opened)
                .setup().get();
        RecyclerView songs = detail.findViewById(R.id.rvSongs);
        // Waits for all four songs of the first playlist before reading its header.
        StubServers.await(() -> songs.getChildCount() == 4);
        assertEquals("远行者 · 4 首 · 播放 23.1万", text(detail.getWindow().getDecorView(), R.id.tvPlaylistInfo));
        // Playing the whole list starts PlayerActivity.
        detail.findViewById(R.id.btnPlayAll).performClick();
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // The first tap creates a playlist with the square list's name. The second tap finds that
        // name taken and asks first, and confirming replaces it.
        detail.findViewById(R.id.btnFavorite).performClick();
        StubServers.await(() -> "已收藏到我的歌单「在路上」".equals(ShadowToast.getTextOfLatestToast()));
        detail.findViewById(R.id.btnFavorite).performClick();
        StubServers.await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubServers.await(() -> "已覆盖我的歌单「在路上」".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void directSquarePlaylistsKeepTheirNamesWhenShownAndCollected() {
        StubServers.platforms();
        BackendPreferences.setMode(RuntimeEnvironment.getApplication(), BackendMode.DIRECT_SOURCE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabSongSquare).performClick();
        RecyclerView square = main.findViewById(R.id.rvPlaylists);
        // Direct mode shows three playlists, but the loop opens only the first two.
        StubServers.await(() -> square.getChildCount() == 3);
        for (int i = 0; i < 2; i++) {
            String name = text(square.getChildAt(i), R.id.tvPlaylistName);
            square.getChildAt(i).performClick();
            PlaylistDetailActivity detail = Robolectric.buildActivity(PlaylistDetailActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            StubServers.await(() -> ((RecyclerView) detail.findViewById(R.id.rvSongs)).getChildCount() == 3);
            // The detail header must keep the exact name shown on the square, followed by the
            // count of three songs.
            assertEquals(name + " 3 首",
                    text(detail.getWindow().getDecorView(), R.id.tvPlaylistName) + " "
                            + text(detail.getWindow().getDecorView(), R.id.tvPlaylistInfo));
            detail.findViewById(R.id.btnFavorite).performClick();
            // The collect toast names the playlist by that same name.
            StubServers.await(() -> ("已收藏到我的歌单「" + name + "」").equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /**
     * Throws if the id is missing or is not a TextView.
     */
    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
