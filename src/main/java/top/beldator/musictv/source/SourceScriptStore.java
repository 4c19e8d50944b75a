package top.beldator.musictv.source;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the active source script and the one it replaced. Records live in shared preferences; the
 * script texts live in files named by their SHA-256 (see SourceFileLifecycle).
 */
public final class SourceScriptStore {
    private static final String PREFS_NAME = "source_scripts";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_PREVIOUS = "previous";
    private static final Object LOCK = new Object();
    private static final Gson GSON = new Gson();

    private final SharedPreferences prefs;
    private final File directory;

    public SourceScriptStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        directory = new File(context.getFilesDir(), "sources");
    }

    /** The active source with its script text, or null when none is stored or its file is gone. */
    public ImportedSource getActive() {
        return read(KEY_ACTIVE);
    }

    public boolean hasPrevious() {
        return read(KEY_PREVIOUS) != null;
    }

    /** Makes the source active; the one it replaces becomes the previous (a re-import of the same text keeps it). */
    void activate(ImportedSource source) throws Exception {
        synchronized (LOCK) {
            SourceFileLifecycle.persist(directory, source.script);
            ImportedSource current = getActive();
            SharedPreferences.Editor editor = prefs.edit().putString(KEY_ACTIVE, GSON.toJson(source));
            if (current != null && !current.metadata.sha256.equals(source.metadata.sha256)) {
                editor.putString(KEY_PREVIOUS, GSON.toJson(current));
            }
            save(editor);
        }
    }

    /** The previous source becomes active and the rolled-back one is dropped; null when there is none. */
    ImportedSource rollback() {
        synchronized (LOCK) {
            ImportedSource previous = read(KEY_PREVIOUS);
            if (previous == null) return null;
            save(prefs.edit().putString(KEY_ACTIVE, GSON.toJson(previous)).remove(KEY_PREVIOUS));
            return previous;
        }
    }

    boolean clear() {
        synchronized (LOCK) {
            boolean removed = prefs.edit().clear().commit();
            SourceFileLifecycle.clear(directory);
            return removed;
        }
    }

    private void save(SharedPreferences.Editor editor) {
        if (!editor.commit()) throw new IllegalStateException("无法保存音源记录");
        Set<File> retained = new HashSet<>();
        for (String key : new String[]{KEY_ACTIVE, KEY_PREVIOUS}) {
            ImportedSource source = record(key);
            if (source != null) retained.add(scriptFile(source));
        }
        SourceFileLifecycle.reconcile(directory, retained);
    }

    private ImportedSource read(String key) {
        ImportedSource source = record(key);
        if (source == null) return null;
        try {
            return source.withScript(SourceFileLifecycle.read(scriptFile(source)));
        } catch (Exception exception) {
            return null;
        }
    }

    private ImportedSource record(String key) {
        String json = prefs.getString(key, null);
        return json == null ? null : GSON.fromJson(json, ImportedSource.class);
    }

    private File scriptFile(ImportedSource source) {
        return new File(directory, source.metadata.sha256 + ".js");
    }
}
