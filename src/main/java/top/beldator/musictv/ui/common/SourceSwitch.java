package top.beldator.musictv.ui.common;

import android.content.Context;
import android.widget.TextView;

import java.util.Locale;

import top.beldator.musictv.R;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;

/**
 * The source a browse page asks: the server's sources, or kg and mg when the platforms are asked
 * directly. Each click on its view moves to the next one.
 */
public final class SourceSwitch {

    public interface Listener {
        void onSourceChanged(String source);
    }

    private static final String[] SERVER_SOURCES = {"kw", "kg", "tx", "wy", "mg"};
    private static final String[] DIRECT_SOURCES = {"kg", "mg"};

    private final String[] sources;
    private int index;

    public SourceSwitch(TextView view, Listener listener) {
        sources = BackendPreferences.getMode(view.getContext()) == BackendMode.DIRECT_SOURCE
                ? DIRECT_SOURCES : SERVER_SOURCES;
        view.setText(current().toUpperCase(Locale.ROOT));
        view.setOnClickListener(v -> {
            index = (index + 1) % sources.length;
            view.setText(current().toUpperCase(Locale.ROOT));
            listener.onSourceChanged(current());
        });
    }

    public String current() {
        return sources[index];
    }

    /** What a browse page says while no backend is configured. */
    public static String notConfigured(Context context) {
        return context.getString(R.string.settings_not_configured) + "："
                + context.getString(R.string.settings_configure_connection_summary);
    }
}
