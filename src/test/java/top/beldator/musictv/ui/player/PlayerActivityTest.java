/*
 * Drives PlayerActivity under Robolectric against the server that StubServers.lxserver() gives and
 * a MusicService created by StubServers.musicService(). Each test builds a queue, either from a
 * search through MusicApiProvider or from a hand-made MusicInfo, and passes it to open. open hands
 * the queue to PlayerActivity.play, builds the activity from the intent that call started, then
 * pauses and rewinds, so every check starts from the first song at position 0. The Before method
 * stores the account and LX server mode before any screen exists, and the After method takes the
 * screen down before the service. Asynchronous results are waited for with StubServers.await,
 * while idle moves the main looper's clock forward for timed behaviour such as the self-hiding
 * controls.
 */
package top.beldator.musictv.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.beldator.musictv.testing.StubServers.await;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import top.beldator.musictv.R;
import top.beldator.musictv.catalog.MusicApiProvider;
import top.beldator.musictv.catalog.model.ListData;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.Playlist;
import top.beldator.musictv.player.lyrics.LyricPlaybackState;
import top.beldator.musictv.player.service.MusicService;
import top.beldator.musictv.player.visual.AsciiRibbonView;
import top.beldator.musictv.player.visual.VinylTurntableView;
import top.beldator.musictv.settings.AppSettingsPreferences;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.settings.LxServerPreferences;
import top.beldator.musictv.settings.LyricTimingPreferences;
import top.beldator.musictv.testing.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The Robolectric application: preferences written through settings here are what the player
     * reads, and the tests make it reread them with screen.pause().resume().
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettingsPreferences settings = new AppSettingsPreferences(app);
    private ServiceController<MusicService> service;
    /**
     * Set by open; it stays null in tests that never open a player, which is why the After method
     * checks it.
     */
    private ActivityController<PlayerActivity> screen;

    @Before
    public void bindTheServiceToTheStandInServer() {
        LxServerPreferences.saveConfig(app, StubServers.lxserver(), "tester", "secret123", "");
        BackendPreferences.setMode(app, BackendMode.LXSERVER);
        service = StubServers.musicService();
    }

    @After
    public void closeTheScreenAndTheService() {
        // Walks the activity through pause, stop and destroy before the service is destroyed on
        // the next line.
        if (screen != null) screen.pause().stop().destroy();
        service.destroy();
    }

    @Test
    public void playsTheQueueWithArtworkProgressSeekAndSelfHidingControls() {
        // For this keyword the server lists "Midnight Arcade" first and "Lighthouse" second, which
        // the next and previous clicks below move between.
        PlayerActivity player = open(search("Neon Fox"));
        await(() -> "Midnight Arcade".contentEquals(text(player, R.id.tvTitle)));
        assertEquals("Neon Fox", text(player, R.id.tvArtist).toString());
        // Keep-screen-on is on by default; the end of this test turns the setting off and checks
        // that the flag is cleared.
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ImageView background = player.findViewById(R.id.ivBlurBackground);
        // A BitmapDrawable in the blurred background shows that the cover was fetched and decoded.
        await(() -> background.getDrawable() instanceof BitmapDrawable);

        player.findViewById(R.id.btnNext).performClick();
        await(() -> "Lighthouse".contentEquals(text(player, R.id.tvTitle)));
        player.findViewById(R.id.btnPrev).performClick();
        await(() -> "Midnight Arcade".contentEquals(text(player, R.id.tvTitle)));
        await(() -> player.controller.getDuration() > 0);
        idle(300); // the next progress tick hands the duration to the waveform
        // A single DPAD_RIGHT on the waveform is expected to seek far enough for the position to
        // reach 10 000 ms.
        player.waveformView.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        await(() -> player.controller.getCurrentPosition() >= 10_000);
        player.controller.pause();
        await(() -> !player.controller.isPlaying());
        // After the explicit pause, this click must resume playback, so the waveform has to move
        // past 10 500 ms, beyond the seek target.
        player.findViewById(R.id.btnPlayPause).performClick();
        await(() -> player.waveformView.getPositionMs() > 10_500);

        View controls = player.findViewById(R.id.layoutBottomControls);
        // Five seconds of main-looper time with no input hide the controls; the assert expects
        // INVISIBLE rather than GONE.
        idle(5000);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        // The DOWN key is consumed (true) and brings the controls back.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Seeking on the focused waveform counts as use: the controls stay up.
        player.waveformView.requestFocus();
        idle(3000);
        assertTrue(player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        // In total 3 s + 3 s = 6 s pass, more than the 5 s that hid the controls above, so they
        // stay visible only because the key in the middle restarted the countdown.
        idle(3000);
        assertEquals(View.VISIBLE, controls.getVisibility());

        settings.setKeepScreenOnEnabled(false);
        // Pausing and resuming makes the activity apply the changed keep-screen-on setting.
        screen.pause().resume();
        assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void timedLyricsFollowThePositionWithTranslationAndSavedTiming() {
        settings.setLyricTranslationEnabled(true);
        PlayerActivity player = open(search("Neon Fox"));
        await(() -> player.lyricState.getLines().size() > 2);
        assertTrue(player.lyricState.getLines().get(1).text.contains("\n"));
        assertEquals(View.GONE, player.findViewById(R.id.tvNoLyrics).getVisibility());

        await(() -> player.controller.getPlaybackState() == Player.STATE_READY);
        for (long position : new long[]{2_000, 7_000}) {
            player.controller.seekTo(position);
            // Wait until the screen's own progress tick has seen the new position.
            await(() -> player.waveformView.getPositionMs() >= position
                    && player.waveformView.getPositionMs() < position + 500);
            // The screen has already moved to the line of this position, so asking again changes nothing.
            LyricPlaybackState.PositionUpdate update = player.lyricState.updatePosition(position);
            assertFalse(update.isChanged());
            assertEquals(position == 2_000 ? 1 : 3, update.getActiveIndex());
        }

        settings.setLyricTranslationEnabled(false);
        screen.pause().resume();
        assertFalse(player.lyricState.getLines().get(1).text.contains("\n"));

        LyricTimingPreferences timing = new LyricTimingPreferences(app);
        // Option 3 stores a +250 ms timing adjustment for the current song, kept under source kg
        // and id 4202; option 5 removes it again, leaving no saved entries.
        chooseOption(player, 3);
        assertEquals(250, timing.getAdjustmentMs("kg", "4202"));
        assertEquals(1, timing.count());
        chooseOption(player, 5);
        assertEquals(0, timing.count());
    }

    @Test
    public void aSongWithoutServerLyricsGetsTheScrapersLyricSingerAndCover() {
        StubServers.platforms();
        // Skipping failed tracks is turned off for this test.
        settings.setSkipFailedTracksEnabled(false);
        // The song carries only source, id and name: no singer, cover or lyrics, so all three must
        // be fetched for it.
        MusicInfo song = new MusicInfo();
        song.setSource("kg");
        song.setSongmid("301001");
        song.setName("海边的风");
        PlayerActivity player = open(List.of(song));
        await(() -> player.lyricState.getLines().size() > 2);
        assertEquals("吹过旧码头", player.lyricState.getLines().get(2).text);
        // The singer shown comes from the fetched data, since the MusicInfo above has none.
        assertEquals("林一", text(player, R.id.tvArtist).toString());
        ImageView background = player.findViewById(R.id.ivBlurBackground);
        await(() -> background.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void theBackgroundKeepsAPictureOfItsOwnWhileTheNextArtworkLoads() throws Exception {
        // A plain Activity is enough as host, because the loader is built directly with its own
        // ImageView and visual views.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView background = new ImageView(host);
        PlayerArtworkLoader artwork = new PlayerArtworkLoader(host, background,
                new VinylTurntableView(host), new AsciiRibbonView(host));
        // The first cover is served under cover/kg/4201.png by the configured server.
        artwork.loadMetadata(Uri.parse(StubServers.lxserver() + "cover/kg/4201.png"));
        await(() -> background.getDrawable() instanceof BitmapDrawable);
        // The next cover comes from a server that never answers, so the first stays shown meanwhile.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Port 0 gave a free port whose socket is bound but never accepts, so this request
            // stays pending while the first cover remains shown.
            artwork.loadMetadata(Uri.parse("http://127.0.0.1:" + silent.getLocalPort() + "/cover.png"));
            // Glide frees what the first load gave back, once its disk cache has that written too;
            // the picture still shown must not be that.
            for (int round = 0; round < 10; round++) {
                // Ten rounds of clearing Glide's memory cache, each with 10 ms of looper time and
                // 20 ms of real sleep, give Glide time to release what it holds from the first
                // load.
                Glide.get(host).clearMemory();
                idle(10);
                Thread.sleep(20);
            }
            // A recycled bitmap here would mean the ImageView is still drawing memory that Glide
            // has released.
            assertFalse(((BitmapDrawable) background.getDrawable()).getBitmap().isRecycled());
        }
    }

    @Test
    public void optionsAndFavouriteChangeTheServersLists() {
        PlayerActivity player = open(search("白露"));
        await(() -> "旧时光".contentEquals(text(player, R.id.tvTitle)));

        // Favouriting adds the current song (id 4204, checked by contains) to the account's love
        // list on the server.
        player.findViewById(R.id.btnFavorite).performClick();
        await(() -> contains(lists().getLoveList()));
        // Option 0 opens an AlertDialog listing the user's playlists; the loop finds the row of
        // the expected name by scanning the adapter items, and clicking it adds the song to that
        // playlist.
        chooseOption(player, 0);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog playlists = (AlertDialog) ShadowDialog.getLatestDialog();
        int drive = 0;
        while (!"开车听".equals(playlists.getListView().getAdapter().getItem(drive))) drive++;
        playlists.getListView().performItemClick(null, drive, drive);
        await(() -> {
            for (Playlist playlist : lists().getUserList()) {
                if ("开车听".equals(playlist.getName())) return contains(playlist.getSongs());
            }
            return false;
        });

        // Option 1 opens a dialog whose first text field is prefilled with the current artist;
        // confirming a new name changes the artist shown.
        chooseOption(player, 1);
        AlertDialog artist = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = StubServers.firstEditText(artist.getWindow().getDecorView());
        assertEquals("白露", input.getText().toString());
        input.setText("夏川");
        artist.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A short idle lets the change posted by the dialog reach the artist label.
        idle(10);
        assertEquals("夏川", text(player, R.id.tvArtist).toString());

        // Option 6 is not supported and only shows a toast with the expected text.
        chooseOption(player, 6);
        assertEquals("暂不支持保存歌词", ShadowToast.getTextOfLatestToast());
    }

    private PlayerActivity open(List<MusicInfo> songs) {
        // play starts the activity through the application; Robolectric records that intent, and
        // it is used to build the screen.
        PlayerActivity.play(app, songs, 0);
        screen = Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        PlayerActivity player = screen.get();
        // Waits until the controller is connected and holds every song of the queue.
        await(() -> player.controller != null && player.controller.getMediaItemCount() == songs.size());
        // Playback is expected to start on its own, which is checked before the queue is paused.
        assertTrue(player.controller.getPlayWhenReady());
        // The stand-in's tones are short: the queue is held at its first song for the checks.
        player.controller.pause();
        // Media item 0 at position 0, so each test begins at the first song's start.
        player.controller.seekTo(0, 0);
        return player;
    }

    /**
     * Opens the options list with the MENU key, then measures and lays it out by hand at 400 by
     * 2000 pixels: findViewHolderForAdapterPosition returns null for rows not laid out, and this
     * height makes the options up to index 6 exist.
     */
    private static void chooseOption(PlayerActivity player, int index) {
        player.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        RecyclerView options = player.findViewById(R.id.rvOptions);
        // measure(0, 0) passes unspecified specs, letting the list choose its own size.
        options.measure(0, 0);
        options.layout(0, 0, 400, 2000);
        options.findViewHolderForAdapterPosition(index).itemView.performClick();
        // A short idle runs whatever the clicked option posted.
        idle(10);
    }

    /**
     * Reads the account's lists synchronously with the credentials saved in the Before method.
     */
    private static ListData lists() {
        try {
            return MusicApiProvider.get(RuntimeEnvironment.getApplication())
                    .getUserList("tester", "secret123", null).execute().body();
        } catch (java.io.IOException error) {
            // Turns the checked IOException into an AssertionError, so the method can be used
            // inside await conditions and a failed call fails the test.
            throw new AssertionError(error);
        }
    }

    /**
     * True when the list holds the song with id 4204, the song the favourite and playlist steps
     * add.
     */
    private static boolean contains(List<MusicInfo> songs) {
        for (MusicInfo song : songs) {
            if ("4204".equals(song.getSongmid())) return true;
        }
        return false;
    }

    /** The stand-in server's kg songs for a keyword, as a search page lists them. */
    private static List<MusicInfo> search(String keyword) {
        try {
            // execute runs the request on the calling thread and body is the parsed song list.
            return MusicApiProvider.get(RuntimeEnvironment.getApplication())
                    .searchMusic(keyword, "kg", 1, 2).execute().body();
        } catch (java.io.IOException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Returns CharSequence so callers can compare with contentEquals without converting.
     */
    private static CharSequence text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText();
    }

    /**
     * Advances the main looper's clock by millis, running the tasks due in that span, without
     * waiting in real time.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
