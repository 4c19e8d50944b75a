/*
 * Checks that MainActivity shows every nav rail label, forwards key presses to the page shown in
 * fragmentContainer, and carries legacy preferences over at launch. KeyPage records each key it
 * gets and claims only DPAD_RIGHT. The test puts it in the container, sends right and left, and
 * checks that the activity reports right as handled and that both keys reached the page.
 */
package top.beldator.musictv.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import top.beldator.musictv.R;
import top.beldator.musictv.settings.AppSettingsPreferences;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * It is public and static so the fragment manager can create it by reflection.
     */
    public static class KeyPage extends Fragment implements MainActivity.PrimaryPageKeyHandler {
        final List<Integer> keys = new ArrayList<>();

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            keys.add(keyCode);
            // Only right is claimed, but left is recorded too, which shows that the activity
            // passes keys to the page whether or not the page handles them.
            return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        }
    }

    @Test
    public void launchesWithTheRailAndHandsKeysToTheShownPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tab : new int[]{R.id.tabSearch, R.id.tabRanking, R.id.tabSongSquare, R.id.tabLibrary, R.id.tabSettings}) {
            TextView label = activity.findViewById(tab);
            assertTrue(label.isShown() && label.getText().length() > 0);
        }

        KeyPage page = new KeyPage();
        // commitNow makes KeyPage the shown page before any key is sent.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, page).commitNow();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(List.of(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT), page.keys);
    }

    @Test
    public void launchMovesTheLegacySettingsOver() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes the legacy values at once, before launch. The old "flac" quality becomes
        // LOSSLESS, and the disabled background play carries over.
        app.getSharedPreferences("LxMusicPrefs", Context.MODE_PRIVATE).edit()
                .putString("quality", "flac").putBoolean("background_play", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        AppSettingsPreferences settings = new AppSettingsPreferences(app);
        assertEquals(AppSettingsPreferences.AudioQuality.LOSSLESS, settings.getPreferredQuality());
        assertFalse(settings.isBackgroundPlaybackEnabled());
    }
}
