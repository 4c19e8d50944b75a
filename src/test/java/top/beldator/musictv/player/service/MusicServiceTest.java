/*
 * Starts the real MusicService under Robolectric with the stub lxserver configured, and drives it
 * through a MediaController connected by MediaControllerConnection. Covers the preferred audio
 * quality, the sleep timer's custom session commands, skipping tracks whose address fails, and
 * refusing those commands to another package. Each test creates the service in the before step and
 * destroys it in the after step, so timers and players do not carry over. Settings are written
 * through AppSettingsPreferences before the test acts, because the service reads them while
 * playing.
 */
package top.beldator.musictv.player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.beldator.musictv.testing.StubServers.await;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.player.audio.PlaybackSpectrumBus;
import top.beldator.musictv.player.queue.SongMediaItems;
import top.beldator.musictv.player.session.MediaControllerConnection;
import top.beldator.musictv.player.settings.SleepTimerContract;
import top.beldator.musictv.settings.AppSettingsPreferences;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.settings.LxServerPreferences;
import top.beldator.musictv.testing.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettingsPreferences settings = new AppSettingsPreferences(app);
    private ServiceController<MusicService> service;

    @Before
    public void connectToTheStandInServer() {
        // The config is saved and the mode set before the service is created, so it starts against
        // the stub server. Empty credentials are used here.
        LxServerPreferences.saveConfig(app, StubServers.lxserver(), "", "", "");
        BackendPreferences.setMode(app, BackendMode.LXSERVER);
        service = StubServers.musicService();
    }

    @After
    public void stopTheService() {
        service.destroy();
    }

    @Test
    public void playsAQueueAtThePreferredQuality() {
        settings.setPreferredQuality(AppSettingsPreferences.AudioQuality.LOSSLESS);
        // Takes the spectrum bus's generation before playback. A higher value at the end shows
        // that playback published new spectrum data.
        PlaybackSpectrumBus.Snapshot spectrum = new PlaybackSpectrumBus.Snapshot();
        PlaybackSpectrumBus.getShared().copyLatest(new float[1], spectrum);
        long generation = spectrum.generation;
        MediaController controller = connect(app);

        play(controller, song("4201"), song("4202"));
        // The stand-in's tones play out at once here, so the tracks are awaited, not the ready state.
        await(() -> !controller.getCurrentTracks().isEmpty());
        // The stand-in serves flac as a 44.1 kHz tone, 320k and 128k at lower rates.
        assertEquals(44100, controller.getCurrentTracks().getGroups().get(0).getTrackFormat(0).sampleRate);
        // A position above zero shows playback started, and index 1 shows the first tone ended and
        // the queue moved on. The media id is "source:songmid".
        await(() -> controller.getCurrentPosition() > 0);
        await(() -> controller.getCurrentMediaItemIndex() == 1);
        assertEquals("kg:4202", controller.getCurrentMediaItem().mediaId);
        PlaybackSpectrumBus.getShared().copyLatest(new float[1], spectrum);
        assertTrue(spectrum.generation > generation);
    }

    @Test
    public void sleepTimerPausesAfterSongsAndAfterMinutes() {
        MediaController controller = connect(app);
        play(controller, song("4201"), song("4202"));
        // Songs mode with a count of 1 pauses after one song completes. The player is then left on
        // item 1 and not playing, and the timer has switched itself off.
        SleepTimerContract.State state = sleep(controller, "settings/sleep/set", new SleepTimerContract.State("songs", 1, 0));
        assertEquals("songs 1", state.mode + " " + state.remaining);
        await(() -> !controller.getPlayWhenReady());
        assertEquals(1, controller.getCurrentMediaItemIndex());
        assertEquals("off", sleep(controller, "settings/sleep/get", null).mode);

        sleep(controller, "settings/sleep/set", new SleepTimerContract.State("minutes", 30, 0));
        controller.play();
        // After 29 of 30 minutes the timer reports 1 remaining and playback continues. The final
        // minute pauses playback and turns the timer off.
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES);
        state = sleep(controller, "settings/sleep/get", null);
        assertEquals("minutes 30 1", state.mode + " " + state.value + " " + state.remaining);
        assertTrue(controller.getPlayWhenReady());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        await(() -> !controller.getPlayWhenReady());
        assertEquals("off", sleep(controller, "settings/sleep/get", null).mode);
    }

    @Test
    public void skipsATrackWhoseAddressFailsOnlyWhenEnabled() {
        MediaController controller = connect(app);
        settings.setSkipFailedTracksEnabled(false);
        // The "missing" song has no playable address. With skipping off, the error stops the
        // player in STATE_IDLE on item 0.
        play(controller, song("missing"), song("4202"));
        await(() -> controller.getPlayerError() != null);
        assertEquals(0, controller.getCurrentMediaItemIndex());
        assertEquals(Player.STATE_IDLE, controller.getPlaybackState());

        settings.setSkipFailedTracksEnabled(true);
        // With skipping on, the same queue moves past the failed item and plays the second song to
        // STATE_ENDED.
        play(controller, song("missing"), song("4202"));
        await(() -> controller.getCurrentMediaItemIndex() == 1
                && controller.getPlaybackState() == Player.STATE_ENDED);
    }

    @Test
    public void refusesPrivateCommandsToAForeignPackage() {
        // The wrapper reports another package name, so the session treats this controller as
        // foreign. The command is not offered, and sending it anyway completes with a negative
        // (error) result code.
        MediaController controller = connect(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        });
        SessionCommand get = new SessionCommand("settings/sleep/get", Bundle.EMPTY);
        assertFalse(controller.isSessionCommandAvailable(get));
        ListenableFuture<SessionResult> result = controller.sendCustomCommand(get, Bundle.EMPTY);
        await(result::isDone);
        assertTrue(get(result).resultCode < 0);
    }

    /**
     * Every test song uses source "kg", so its media id reads like "kg:4201".
     */
    private static MusicInfo song(String songmid) {
        MusicInfo song = new MusicInfo();
        song.setSource("kg");
        song.setSongmid(songmid);
        song.setName("song " + songmid);
        return song;
    }

    /**
     * Replaces the whole queue each time, so the second play in a test starts again from item 0.
     */
    private static void play(MediaController controller, MusicInfo... songs) {
        controller.setMediaItems(SongMediaItems.fromAll(List.of(songs)));
        controller.prepare();
        controller.play();
    }

    /**
     * The one-element array lets the callback lambda hand the controller back. A connection error
     * throws AssertionError so the test fails instead of waiting.
     */
    private static MediaController connect(Context context) {
        MediaController[] connected = new MediaController[1];
        new MediaControllerConnection(context, () -> true, controller -> connected[0] = controller,
                error -> {
                    throw new AssertionError(error);
                }).connect();
        await(() -> connected[0] != null);
        return connected[0];
    }

    /**
     * A null state sends an empty bundle, which is how the get action is called. Every reply must
     * succeed, and its extras are decoded back into a State.
     */
    private static SleepTimerContract.State sleep(MediaController controller, String action,
                                                  SleepTimerContract.State state) {
        ListenableFuture<SessionResult> result = controller.sendCustomCommand(
                new SessionCommand(action, Bundle.EMPTY),
                state == null ? Bundle.EMPTY : SleepTimerContract.encode(state));
        await(result::isDone);
        assertEquals(SessionResult.RESULT_SUCCESS, get(result).resultCode);
        return SleepTimerContract.decode(get(result).extras);
    }

    /**
     * Turns the future's checked exceptions into AssertionError so callers need no try block.
     */
    private static SessionResult get(ListenableFuture<SessionResult> result) {
        try {
            return result.get();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }
}
