/*
 * Robolectric tests for the settings tab of MainActivity. Each test binds the music service, opens
 * MainActivity and switches to the settings tab. It then finds rows by key in the
 * layoutServerConfig list through the row, click, text, settle and answerDialog helpers from
 * SettingsDetailActivityTest. Every check covers both what the preference classes store and what
 * the re-rendered row shows. The @After method stops the music service after every test, so no
 * test inherits the one bound by openSettingsTab.
 */
package top.beldator.musictv.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.beldator.musictv.ui.settings.SettingsDetailActivityTest.answerDialog;
import static top.beldator.musictv.ui.settings.SettingsDetailActivityTest.click;
import static top.beldator.musictv.ui.settings.SettingsDetailActivityTest.row;
import static top.beldator.musictv.ui.settings.SettingsDetailActivityTest.settle;
import static top.beldator.musictv.ui.settings.SettingsDetailActivityTest.text;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.function.Predicate;

import top.beldator.musictv.R;
import top.beldator.musictv.settings.AppSettingsPreferences;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.settings.LxServerPreferences;
import top.beldator.musictv.settings.LyricTimingPreferences;
import top.beldator.musictv.ui.main.MainActivity;
import top.beldator.musictv.ui.settings.connection.ConfigActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h2400dp")
public class SettingsFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Binds the music service before MainActivity is built, so the activity finds it during setup.
     * Setup drives the activity to resumed, and the tab click runs before settle so the settings
     * content is shown before any row is read.
     */
    private ActivityController<MainActivity> openSettingsTab() {
        SettingsDetailActivityTest.bindMusicService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.tabSettings).performClick();
        settle();
        return controller;
    }

    /**
     * Looks the list up again on each call instead of caching it, so every lookup reads whatever
     * view the activity currently holds.
     */
    private static RecyclerView list(ActivityController<MainActivity> controller) {
        return controller.get().findViewById(R.id.layoutServerConfig);
    }

    @After
    public void releaseService() {
        SettingsDetailActivityTest.stopMusicService();
    }

    @Test
    public void settingsTabShowsRowsAndTogglesPersistAndRerender() {
        // Nothing is stored yet, so the quality row must show its default label.
        RecyclerView list = list(openSettingsTab());
        assertTrue(text(row(list, "quality")).contains("高品 320K"));
        AppSettingsPreferences settings = new AppSettingsPreferences(context);
        // keys and stored are parallel: the getter at index i reads the preference behind the row
        // at keys[i], and the loop bound relies on both having the same length.
        String[] keys = {"background_playback", "skip_failed_tracks", "keep_screen_on", "lyric_translation"};
        List<Predicate<AppSettingsPreferences>> stored = List.of(
                AppSettingsPreferences::isBackgroundPlaybackEnabled, AppSettingsPreferences::isSkipFailedTracksEnabled,
                AppSettingsPreferences::isKeepScreenOnEnabled, AppSettingsPreferences::isLyricTranslationEnabled);
        for (int i = 0; i < keys.length; i++) {
            // Every one of the four toggles starts on, both in the row and in storage.
            assertTrue(row(list, keys[i]).isChecked() && stored.get(i).test(settings));
            click(row(list, keys[i]));
            // Fetches the row again after the click, since the list re-renders on change and the
            // view held before the click need not be the one now shown.
            SettingsRowView row = row(list, keys[i]);
            // Fails if either the stored value or the row is still on, and uses the key as the
            // message so the failing toggle is named.
            assertFalse(keys[i], stored.get(i).test(settings) || row.isChecked());
            ImageView toggle = row.findViewById(R.id.ivSettingsRowToggle);
            // The row must also swap its icon, checked by the resource the toggle drawable was
            // created from.
            assertEquals(R.drawable.toggle_off_new, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void clearingLyricTimingsAsksFirst() {
        LyricTimingPreferences timing = new LyricTimingPreferences(context);
        // Two adjustments under different first arguments are stored, so the row counts two songs.
        timing.setAdjustmentMs("kw", "1", 300);
        timing.setAdjustmentMs("kg", "2", -200);
        ActivityController<MainActivity> controller = openSettingsTab();
        assertTrue(text(row(list(controller), "clear_lyric_timing")).contains("已为 2 首歌曲保存时间调整"));
        click(row(list(controller), "clear_lyric_timing"));
        // Choosing the negative button must keep both stored timings.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, timing.count());
        click(row(list(controller), "clear_lyric_timing"));
        // Only the positive button clears them, leaving a count of zero.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, timing.count());
        // The cleared row can no longer take focus, so focus may have left for the rail.
        controller.get().findViewById(R.id.tabSettings).performClick();
        settle();
        SettingsRowView row = row(list(controller), "clear_lyric_timing");
        // With nothing left, the row is disabled and shows the empty-state text instead of a
        // count.
        assertFalse(row.isEnabled());
        assertTrue(text(row).contains(context.getString(R.string.settings_no_lyric_timing)));
    }

    @Test
    public void connectionRowOpensSetupUntilABackendIsChosenThenItsStatusPage() {
        ActivityController<MainActivity> controller = openSettingsTab();
        // With no backend chosen yet, the connection row must start ConfigActivity.
        click(row(list(controller), "connection"));
        assertEquals(ConfigActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        LxServerPreferences.saveConfig(context, "http://127.0.0.1:9", "amy", "secret", "token");
        BackendPreferences.setMode(context, BackendMode.LXSERVER);
        // Pausing and resuming makes the tab pick up the config and mode saved just above; the row
        // text is checked only after settle.
        controller.pause().resume();
        settle();
        // The summary joins the saved server address and username.
        assertTrue(text(row(list(controller), "connection")).contains("http://127.0.0.1:9 · amy|音乐服务器"));
        click(row(list(controller), "connection"));
        // Once a backend is set, the same row opens SettingsDetailActivity instead and passes
        // "connection" as the detail type.
        Intent detail = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SettingsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("connection", detail.getStringExtra("settings_detail_type"));
    }
}
