package top.beldator.musictv.source;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/** App-wide owner of the active source script and the engine that runs it. */
public final class SourceRuntimeManager {
    private static SourceRuntimeManager instance;

    private final Context context;
    private final SourceScriptStore store;
    private SourceRuntimeEngine engine;
    private String engineDigest;

    private SourceRuntimeManager(Context context) {
        this.context = context;
        store = new SourceScriptStore(context);
    }

    public static synchronized SourceRuntimeManager get(Context context) {
        Context app = context.getApplicationContext();
        // The application context never changes in the app; a test host may hand in a new one.
        if (instance == null || instance.context != app) instance = new SourceRuntimeManager(app);
        return instance;
    }

    public static File temporaryDirectory(Context context) {
        return new File(context.getCacheDir(), "source-runtime");
    }

    /** Loads the script; only a script that loads and reports its capabilities becomes active. */
    public void activate(ImportedSource source, SourceRuntimeEngine.LoadCallback callback) {
        SourceRuntimeEngine loaded;
        try {
            loaded = SourceRuntimeEngine.load(source.script);
            store.activate(source.withCapabilities(loaded.capabilities()));
        } catch (Exception exception) {
            callback.onError(exception.getMessage());
            return;
        }
        synchronized (this) {
            engine = loaded;
            engineDigest = source.metadata.sha256;
        }
        callback.onLoaded(loaded.capabilities());
    }

    public ImportedSource getActiveSource() {
        return store.getActive();
    }

    /** Makes the previous script active again; null when there is none. */
    public synchronized ImportedSource rollbackActive() {
        engine = null;
        return store.rollback();
    }

    synchronized boolean removeActive() {
        engine = null;
        return store.clear();
    }

    public void clearTemporaryFiles() {
        SourceFileLifecycle.clear(temporaryDirectory(context));
    }

    /**
     * Asks the active script for the playback address of a song. Blocks while the script runs
     * (at most SourceRuntimeEngine.TIMEOUT_MILLIS per call).
     *
     * @param source   platform id of the song, e.g. "kg"
     * @param songInfo the queue item's song fields under PlaybackExtrasMapper's keys (songmid, hash,
     *                 original_name, ...), handed to the script
     * @param quality  "128k", "320k" or "flac"
     * @throws IOException when no script is active, the script fails, times out or gives no address
     */
    public String resolveUrl(String source, Map<String, String> songInfo, String quality) throws IOException {
        SourceRuntimeEngine current;
        synchronized (this) {
            ImportedSource active = store.getActive();
            if (active == null) throw new IOException("没有可用的音源");
            if (engine == null || !active.metadata.sha256.equals(engineDigest)) {
                engine = SourceRuntimeEngine.load(active.script);
                engineDigest = active.metadata.sha256;
            }
            current = engine;
        }
        return current.resolveUrl(source, songInfo, quality);
    }
}
