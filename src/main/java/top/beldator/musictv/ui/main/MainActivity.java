package top.beldator.musictv.ui.main;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import top.beldator.musictv.R;

/**
 * The launcher: a nav rail of the primary pages and the container that shows the chosen one.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * A primary page that wants the remote's keys before the activity handles them.
     */
    public interface PrimaryPageKeyHandler {
        boolean onKeyDown(int keyCode, KeyEvent event);
    }

    private final Map<Integer, Supplier<Fragment>> pages = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int tabId : new int[]{R.id.tabSearch, R.id.tabRanking, R.id.tabSongSquare, R.id.tabLibrary, R.id.tabSettings}) {
            View tab = findViewById(tabId);
            tab.setOnClickListener(v -> showPage(tabId));
            tab.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    showPage(tabId);
                }
            });
        }
        if (savedInstanceState == null && !pages.isEmpty()) {
            showPage(pages.keySet().iterator().next());
        }
    }

    private void showPage(int tabId) {
        Supplier<Fragment> page = pages.get(tabId);
        if (page == null || findViewById(tabId).isSelected()) {
            return;
        }
        for (int id : pages.keySet()) {
            findViewById(id).setSelected(id == tabId);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, page.get())
                .commitNow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (shown instanceof PrimaryPageKeyHandler
                && ((PrimaryPageKeyHandler) shown).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
