/*
 * The launcher activity: it maps each nav-rail tab to a factory for its page, marks the chosen tab
 * as selected and replaces the content container with a new fragment. Key presses go first to the
 * page on show, if it implements PrimaryPageKeyHandler, and only reach the default handling when
 * that page declines them.
 */
package top.beldator.musictv.ui.main;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import top.beldator.musictv.R;
import top.beldator.musictv.settings.AppSettingsPreferences;
import top.beldator.musictv.ui.library.LibraryFragment;
import top.beldator.musictv.ui.ranking.RankingFragment;
import top.beldator.musictv.ui.search.SearchFragment;
import top.beldator.musictv.ui.settings.SettingsFragment;
import top.beldator.musictv.ui.square.SongSquareFragment;

/**
 * The launcher: a nav rail of the primary pages and the container that shows the chosen one.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * A primary page that wants the remote's keys before the activity handles them.
     */
    public interface PrimaryPageKeyHandler {
        /**
         * Returns true when the page handled the key; the activity then stops handling it.
         */
        boolean onKeyDown(int keyCode, KeyEvent event);
    }

    /**
     * Insertion order is kept, so the first entry, Search, is the page shown on a fresh start.
     */
    private final Map<Integer, Supplier<Fragment>> pages = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any page is created, so pages can read the app settings.
        AppSettingsPreferences.initialize(this);
        setContentView(R.layout.activity_main);
        pages.put(R.id.tabSearch, SearchFragment::new);
        pages.put(R.id.tabRanking, RankingFragment::new);
        pages.put(R.id.tabSongSquare, SongSquareFragment::new);
        pages.put(R.id.tabLibrary, LibraryFragment::new);
        pages.put(R.id.tabSettings, SettingsFragment::new);
        for (int tabId : new int[]{R.id.tabSearch, R.id.tabRanking, R.id.tabSongSquare, R.id.tabLibrary, R.id.tabSettings}) {
            findViewById(tabId).setOnClickListener(v -> showPage(tabId));
        }
        if (savedInstanceState == null) {
            // Only on a fresh start: after a recreation the fragment manager restores the page
            // that was shown.
            showPage(pages.keySet().iterator().next());
        }
    }

    private void showPage(int tabId) {
        Supplier<Fragment> page = pages.get(tabId);
        // A tab that is already selected does nothing, so clicking it again does not rebuild its
        // page.
        if (page == null || findViewById(tabId).isSelected()) {
            return;
        }
        for (int id : pages.keySet()) {
            // Exactly one tab ends up selected: the one whose page is shown.
            findViewById(id).setSelected(id == tabId);
        }
        // Each switch creates a new fragment; commitNow applies it at once, so findFragmentById
        // sees the new page straight away.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, page.get())
                .commitNow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // If the Library page has a playlist open, for example, Back is used to close it rather
        // than reaching the activity.
        if (shown instanceof PrimaryPageKeyHandler
                && ((PrimaryPageKeyHandler) shown).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
