/*
 * Tests SettingsDetailActivity pages, each opened by type through SettingsDetailActivity.intent,
 * plus the sleep-timer row on MainActivity's settings tab. Static helpers drive the pages as a
 * remote would: row finds an item by key and scrolls it into view, press focuses a view and
 * dispatches a key, click focuses then clicks, and each finishes with settle, which runs 100 ms of
 * main-looper time. text flattens the visible texts of a row for contains checks. A MusicService
 * is bound only where a test calls bindMusicService, and the After method destroys it after every
 * test.
 */
package top.beldator.musictv.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.common.hash.Hashing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import top.beldator.musictv.testing.StubServers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import top.beldator.musictv.R;
import top.beldator.musictv.catalog.lxserver.LxRetrofitClient;
import top.beldator.musictv.player.service.MusicService;
import top.beldator.musictv.settings.AppSettingsPreferences;
import top.beldator.musictv.settings.AppSettingsPreferences.AudioQuality;
import top.beldator.musictv.settings.AppSettingsPreferences.BrowseMotion;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.settings.LxServerPreferences;
import top.beldator.musictv.settings.SettingsItem;
import top.beldator.musictv.source.ImportedSource;
import top.beldator.musictv.source.SourceRuntimeEngine;
import top.beldator.musictv.source.SourceRuntimeManager;
import top.beldator.musictv.source.SourceScriptStore;
import top.beldator.musictv.ui.main.MainActivity;
import top.beldator.musictv.ui.settings.connection.ConfigActivity;

/**
 * The tall 960 by 2400 dp window lets long pages lay out most rows at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h2400dp")
public class SettingsDetailActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppSettingsPreferences settings = new AppSettingsPreferences(context);

    /**
     * Static so the static helpers can reach it; null whenever no service is bound.
     */
    private static ServiceController<MusicService> musicService;

    /** Lets bindService reach a created MusicService, as Android would for the app's session. */
    static void bindMusicService() {
        musicService = StubServers.musicService();
    }

    /** The session id is app-wide, so each test's service goes before the next one starts. */
    @After
    public void releaseService() {
        stopMusicService();
    }

    static void stopMusicService() {
        // Safe to call when nothing was bound, and clearing the field keeps a later call from
        // destroying it again.
        if (musicService != null) musicService.destroy();
        musicService = null;
    }

    static void settle() {
        // Runs the main-looper tasks that fall due within the next 100 ms of test time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition, then sleeps 10 ms and runs 100 ms of looper time per round until
        // it holds; the deadline is 20 s of real time, so there are at most about 2000 rounds
        // before the "timed out" assertion fails.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
        }
    }

    /** The laid-out row of the item with this key. */
    static SettingsRowView row(RecyclerView list, String key) {
        // Looks up the index by key in the SettingsAdapter's items, scrolls there and settles,
        // because findViewHolderForAdapterPosition returns null for rows that are not laid out.
        List<SettingsItem> items = ((SettingsAdapter) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).key.equals(key)) {
                list.scrollToPosition(i);
                settle();
                return (SettingsRowView) list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // An unknown key fails the test with the key in its message.
        throw new AssertionError("no row " + key);
    }

    /** Every shown text of a view tree, joined by '|'. */
    static String text(View view) {
        if (view instanceof TextView) {
            // Only VISIBLE counts, so INVISIBLE and GONE texts are skipped; each text ends with
            // '|', giving e.g. "label|search|" for two texts.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "|" : "";
        }
        StringBuilder all = new StringBuilder();
        // A group that is not VISIBLE contributes nothing, whatever its children's visibility.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    /** Clicks a row the way the remote does: focused first. */
    static void click(View view) {
        view.requestFocus();
        view.performClick();
        settle();
    }

    /** Focuses the view, which then gets the key as Android hands keys to the focused view. */
    static boolean press(View view, int keyCode) {
        view.requestFocus();
        // The returned flag tells whether any view handled the key, which the tests use to see
        // where a row stops handling D-pad presses.
        boolean handled = view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        settle();
        return handled;
    }

    private SettingsDetailActivity open(String type) {
        // setup takes the activity through create, start and resume before the settle.
        SettingsDetailActivity activity = Robolectric.buildActivity(SettingsDetailActivity.class,
                SettingsDetailActivity.intent(context, type)).setup().get();
        settle();
        return activity;
    }

    private static RecyclerView list(SettingsDetailActivity activity) {
        return activity.findViewById(R.id.rvSettingsDetail);
    }

    /**
     * Index of the selected segment, or -1 when none is selected.
     */
    private static int selectedSegment(SettingsRowView row) {
        LinearLayout segments = row.findViewById(R.id.layoutSettingsSegments);
        for (int i = 0; i < segments.getChildCount(); i++) {
            if (segments.getChildAt(i).isSelected()) return i;
        }
        return -1;
    }

    @Test
    public void qualitySegmentMovesWithDpadAndPersists() {
        RecyclerView list = list(open("quality"));
        // Quality starts at segment 1; RIGHT moves to segment 2 (LOSSLESS) and two LEFT presses
        // from there reach segment 0 (QUALITY_128K).
        assertEquals(1, selectedSegment(row(list, "quality_choice")));
        assertTrue(press(row(list, "quality_choice"), KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(AudioQuality.LOSSLESS, settings.getPreferredQuality());
        assertEquals(2, selectedSegment(row(list, "quality_choice")));
        // Right on the last segment is left to the default handling.
        assertFalse(press(row(list, "quality_choice"), KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(press(row(list, "quality_choice"), KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(press(row(list, "quality_choice"), KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(AudioQuality.QUALITY_128K, settings.getPreferredQuality());
    }

    @Test
    public void browseMotionPersistsAndTheAnimatedBackgroundFollowsIt() {
        ConfigurationInfo gles3 = new ConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x30000 reports OpenGL
        // ES 3.0, which the animated background needs to be shown.
        gles3.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles3);
        // Display frames come every 16 ms of the test clock rather than all at once.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        SettingsDetailActivity activity = open("browse_motion");
        RecyclerView list = list(activity);
        View background = activity.findViewById(R.id.fluidBackground);
        assertEquals(View.VISIBLE, background.getVisibility());
        // Left on the first segment goes back to the back button.
        assertTrue(press(row(list, "motion_choice"), KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(activity.findViewById(R.id.btnBack).isFocused());
        // From the first segment, two RIGHT presses select STILL, which hides the background.
        press(row(list, "motion_choice"), KeyEvent.KEYCODE_DPAD_RIGHT);
        press(row(list, "motion_choice"), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(BrowseMotion.STILL, settings.getBrowseMotion());
        assertEquals(View.INVISIBLE, background.getVisibility());
        press(row(list, "motion_choice"), KeyEvent.KEYCODE_DPAD_LEFT);
        // One LEFT press selects REDUCED; after 300 ms of looper time the background is visible
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(BrowseMotion.REDUCED, settings.getBrowseMotion());
        assertEquals(View.VISIBLE, background.getVisibility());
    }

    @Test
    public void animatedBackgroundStaysHiddenWithoutGles3() {
        // No device configuration is set here, so OpenGL ES 3 is not reported and the background
        // stays INVISIBLE.
        assertEquals(View.INVISIBLE, open("about").findViewById(R.id.fluidBackground).getVisibility());
    }

    @Test
    public void sleepTimerIsSetThroughTheServiceAndShownOnBothPages() throws Exception {
        // Bound before the page opens, because the timer is set through the service.
        bindMusicService();
        RecyclerView list = list(open("sleep_timer"));
        await(() -> {
            // The press is repeated on each round until the state row reports 30 minutes left;
            // afterwards the minutes segment must be at index 1 and the song-count row has no
            // selection.
            press(row(list, "sleep_minutes"), KeyEvent.KEYCODE_DPAD_RIGHT);
            return text(row(list, "sleep_state")).contains("剩余 30 分钟");
        });
        assertEquals(1, selectedSegment(row(list, "sleep_minutes")));
        assertEquals(-1, selectedSegment(row(list, "sleep_songs")));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabSettings).performClick();
        // The settings tab shows its own sleep_timer row in layoutServerConfig, which must report
        // the same remaining time.
        await(() -> text(row(main.findViewById(R.id.layoutServerConfig), "sleep_timer")).contains("剩余 30 分钟"));
    }

    @Test
    public void cachePageMeasuresThenClearsAfterConfirming() throws Exception {
        Glide.tearDown(); // Glide outlives each test's application under Robolectric
        File audio = new File(SourceRuntimeManager.temporaryDirectory(context), "song.tmp");
        File image = new File(Glide.getPhotoCacheDir(context), "cover.0");
        audio.getParentFile().mkdirs();
        // 1024 audio bytes and 512 image bytes make 1536 bytes, shown as "1.5 KB".
        Files.write(audio.toPath(), new byte[1024]);
        Files.write(image.toPath(), new byte[512]);
        RecyclerView list = list(open("cache"));
        await(() -> text(row(list, "cache_size")).contains("1.5 KB"));
        click(row(list, "clear_cache"));
        // Only after the positive confirmation are both files removed, the size reads "0 B", the
        // clear row is disabled and the cleared toast is shown.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        await(() -> text(row(list, "cache_size")).contains("0 B"));
        assertFalse(audio.exists() || image.exists());
        assertFalse(row(list, "clear_cache").isEnabled());
        assertEquals(context.getString(R.string.settings_cache_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpAndAboutShowTheirTexts() {
        SettingsDetailActivity help = open("help");
        assertEquals(context.getString(R.string.settings_operation_guide_title),
                ((TextView) help.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(text(row(list(help), "help_direct_source"))
                .contains(context.getString(R.string.settings_help_direct_source_body)));
        RecyclerView about = list(open("about"));
        // The about page shows version text containing 1.0, the package name and the license note.
        assertTrue(text(row(about, "about_version")).contains("1.0"));
        assertTrue(text(row(about, "about_package")).contains("top.beldator.musictv"));
        assertTrue(text(row(about, "about_license")).contains("未提供"));
    }

    @Test
    public void dpadStaysInTheListAndLeavesItOnlyForTheBackButton() {
        SettingsDetailActivity activity = open("about");
        RecyclerView list = list(activity);
        View back = activity.findViewById(R.id.btnBack);
        // DOWN from the back button lands on the first row, and UP from that row returns to the
        // back button.
        assertTrue(press(back, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(row(list, "about_version").isFocused());
        assertTrue(press(row(list, "about_version"), KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(back.isFocused());
        // DOWN on the last row is consumed, so focus stays on it instead of leaving the list.
        assertTrue(press(row(list, "about_license"), KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(row(list, "about_license").isFocused());
        // Section headers are skipped.
        assertTrue(press(row(list, "about_project"), KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(row(list, "about_package").isFocused());
    }

    @Test
    public void serverConnectionPageShowsStatusSignsOutAndOffersTheOtherMode() {
        // A saved token counts as signed in; signing out clears it but keeps the server URL.
        LxServerPreferences.saveConfig(context, "http://127.0.0.1:9", "amy", "secret", "token");
        BackendPreferences.setMode(context, BackendMode.LXSERVER);
        SettingsDetailActivity activity = open("connection");
        RecyclerView list = list(activity);
        assertTrue(text(row(list, "server_url")).contains("http://127.0.0.1:9"));
        assertTrue(text(row(list, "server_auth")).contains("已登录"));
        click(row(list, "server_sign_out"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(LxRetrofitClient.isLoggedIn(context));
        assertTrue(text(row(list, "server_auth")).contains("未登录"));
        assertFalse(row(list, "server_sign_out").isEnabled());
        assertEquals("http://127.0.0.1:9", LxRetrofitClient.getServerUrl(context));

        // Switching the connection starts ConfigActivity with the direct-source mode preselected
        // through the initial_backend_mode extra.
        click(row(list, "switch_connection"));
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals("DIRECT_SOURCE", setup.getStringExtra("initial_backend_mode"));
    }

    /**
     * Activates a script source that reports search and a null lyric capability; the name appended
     * as a comment makes each script and its SHA-256 hash differ, and any load error fails the
     * test.
     */
    private void activate(String name) {
        String script = "host.ready({search: true, lyric: null}); // " + name;
        ImportedSource source = new ImportedSource(new ImportedSource.Metadata(name, "1", "", "", "",
                Hashing.sha256().hashString(script, StandardCharsets.UTF_8).toString()),
                "http://127.0.0.1/" + name + ".js", null, script);
        SourceRuntimeManager.get(context).activate(source, new SourceRuntimeEngine.LoadCallback() {
            @Override public void onLoaded(com.google.gson.JsonObject report) { }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
    }

    @Test
    public void sourceConnectionPageShowsTheSourceRollsBackAndRemovesIt() {
        // Two activations leave "second" active with "first" available to roll back to.
        activate("first");
        activate("second");
        BackendPreferences.setMode(context, BackendMode.DIRECT_SOURCE);
        ActivityController<SettingsDetailActivity> screen = Robolectric.buildActivity(
                SettingsDetailActivity.class, SettingsDetailActivity.intent(context, "connection")).setup();
        SettingsDetailActivity activity = screen.get();
        RecyclerView list = list(activity);
        assertTrue(text(row(list, "source_name")).contains("second"));
        // Dropping the row's first text leaves the capability list, and only search appears
        // because lyric is null.
        assertEquals("search|", text(row(list, "source_capabilities")).split("\\|", 2)[1]);
        click(row(list, "source_rollback"));
        assertEquals(context.getString(R.string.settings_source_rollback_done), ShadowToast.getTextOfLatestToast());
        assertTrue(text(row(list, "source_name")).contains("first"));
        // After one rollback there is nothing older to return to, so the row is disabled.
        assertFalse(row(list, "source_rollback").isEnabled());

        click(row(list, "remove_source"));
        // Cancelling keeps the source and leaves focus on the row that opened the dialog.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(row(list, "remove_source").isFocused());
        // Back on the page later, focus starts at the top again, not at the row the dialog left.
        screen.pause().resume();
        settle();
        assertTrue(list.hasFocus());
        assertFalse(row(list, "remove_source").isFocused());

        click(row(list, "remove_source"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming removes the source so none is active, opens ConfigActivity and finishes this
        // page.
        assertEquals(null, new SourceScriptStore(context).getActive());
        assertEquals(ConfigActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
