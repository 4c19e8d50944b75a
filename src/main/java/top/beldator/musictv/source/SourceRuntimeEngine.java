/*
 * load creates a fresh scope, installs host, and evaluates the script once. host's two functions
 * capture the new engine and fill in capabilities and urlHandler. resolveUrl later calls the
 * stored handler in that same scope, one call at a time per engine. Both go through run, which
 * enters a Rhino context on the current thread with a wall-clock deadline. FACTORY's instruction
 * observer checks that deadline, and run turns script errors and timeouts into IOException.
 */
package top.beldator.musictv.source;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.io.IOException;
import java.util.Map;

/**
 * Runs one source script with Rhino. The script sees a single global, {@code host}:
 * {@code host.ready(capabilities)} reports what it offers while it loads, and
 * {@code host.onUrlRequest(function (request) {...})} answers playback-address requests, where
 * request is {source, quality, song} and the function returns the address as a string.
 */
public final class SourceRuntimeEngine {
    public interface LoadCallback {
        void onLoaded(JsonObject capabilitiesReport);

        void onError(String error);
    }

    /**
     * The limit applies to each run call separately: to loading and to every resolveUrl.
     */
    static final long TIMEOUT_MILLIS = 10_000;
    private static final String DEADLINE = "deadline";
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context context = super.makeContext();
            // Interpreted mode: Android cannot load the classes Rhino would generate.
            context.setOptimizationLevel(-1);
            context.setLanguageVersion(Context.VERSION_ES6);
            // The observer runs about every 10,000 interpreted instructions, so the deadline is
            // checked at that step and not continuously.
            context.setInstructionObserverThreshold(10_000);
            return context;
        }

        @Override
        protected void observeInstructionCount(Context context, int instructionCount) {
            Object deadline = context.getThreadLocal(DEADLINE);
            // Timeout is an Error and not a RhinoException, so it passes run's first catch and
            // reaches its own.
            if (deadline != null && System.currentTimeMillis() > (Long) deadline) throw new Timeout();
        }
    };

    private final ScriptableObject scope;
    /**
     * Set by host.onUrlRequest, and a later call replaces it. Null means the script registered no
     * handler.
     */
    private Function urlHandler;
    /**
     * Set by host.ready, where the last object-valued call wins. A call with a non-object argument
     * leaves the earlier value.
     */
    private JsonObject capabilities;

    private SourceRuntimeEngine(ScriptableObject scope) {
        this.scope = scope;
    }

    /** Runs the script; it fails unless the script reports an object through host.ready while loading. */
    static SourceRuntimeEngine load(String script) throws IOException {
        SourceRuntimeEngine engine = run(context -> {
            // Sets up the standard JavaScript objects without Rhino's Java package access, such as
            // Packages and java.
            ScriptableObject scope = context.initSafeStandardObjects();
            SourceRuntimeEngine created = new SourceRuntimeEngine(scope);
            Scriptable host = context.newObject(scope);
            ScriptableObject.putProperty(host, "ready", new LambdaFunction(scope, "ready", 1,
                    (cx, s, self, args) -> {
                        // The argument goes through JSON text into Gson; for example,
                        // ready({search: true}) gives {"search":true}. ready() or ready(undefined)
                        // yields no string, so it is ignored.
                        Object json = args.length == 0 ? null : NativeJSON.stringify(cx, s, args[0], null, null);
                        JsonElement report = json instanceof String ? JsonParser.parseString((String) json) : null;
                        if (report != null && report.isJsonObject()) created.capabilities = report.getAsJsonObject();
                        return Undefined.instance;
                    }));
            ScriptableObject.putProperty(host, "onUrlRequest", new LambdaFunction(scope, "onUrlRequest", 1,
                    (cx, s, self, args) -> {
                        // Arguments that are not functions are ignored.
                        if (args.length > 0 && args[0] instanceof Function) created.urlHandler = (Function) args[0];
                        return Undefined.instance;
                    }));
            ScriptableObject.putProperty(scope, "host", host);
            // "source.js" is the file name Rhino reports in error details. The host callbacks run
            // inside this same evaluation and therefore under the same deadline.
            context.evaluateString(scope, script, "source.js", 1, null);
            return created;
        });
        // This is checked only after the whole script has run, so ready may be called anywhere at
        // top level or during loading.
        if (engine.capabilities == null) throw new IOException("音源脚本没有报告能力");
        return engine;
    }

    JsonObject capabilities() {
        return capabilities;
    }

    /**
     * synchronized makes calls on one engine take turns, because they share scope and urlHandler.
     */
    synchronized String resolveUrl(String source, Map<String, String> songInfo, String quality) throws IOException {
        if (urlHandler == null) throw new IOException("音源脚本不提供播放地址");
        String url = run(context -> {
            Scriptable song = context.newObject(scope);
            // Each song field becomes a string property of request.song.
            for (Map.Entry<String, String> entry : songInfo.entrySet()) {
                ScriptableObject.putProperty(song, entry.getKey(), entry.getValue());
            }
            Scriptable request = context.newObject(scope);
            ScriptableObject.putProperty(request, "source", source);
            ScriptableObject.putProperty(request, "quality", quality);
            ScriptableObject.putProperty(request, "song", song);
            Object result = urlHandler.call(context, scope, scope, new Object[]{request});
            // A null or undefined result becomes "" and fails below. Any other value goes through
            // JavaScript string conversion, so 42 becomes "42".
            return result == null || result instanceof Undefined ? "" : Context.toString(result);
        });
        if (url.isEmpty()) throw new IOException("音源脚本没有给出播放地址");
        return url;
    }

    private static <T> T run(ContextAction<T> action) throws IOException {
        // enterContext binds a context to the current thread, and the finally block's exit unbinds
        // it even when the action throws.
        Context context = FACTORY.enterContext();
        try {
            // The deadline is set afresh on each call, so each resolveUrl gets the full limit
            // however long loading took.
            context.putThreadLocal(DEADLINE, System.currentTimeMillis() + TIMEOUT_MILLIS);
            return action.run(context);
        } catch (RhinoException exception) {
            // details() carries the script's own error message.
            throw new IOException("音源脚本出错：" + exception.details(), exception);
        } catch (Timeout timeout) {
            throw new IOException("音源脚本超时");
        } finally {
            Context.exit();
        }
    }

    private static final class Timeout extends Error {
    }
}
