/*
 * Runs one download-then-activate import at a time on an executor and reports each import's
 * outcome through its Callback at most once. Starting a new import cancels the previous one, and
 * close cancels the current import and stops the executor this object created. The public
 * constructor wires in the app-wide runtime manager, a script importer and a script store. The
 * package constructor takes injected pieces and leaves the executor's lifecycle to its caller.
 */
package top.beldator.musictv.source;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SourceImportActions implements AutoCloseable {
    private final Executor executor;
    /**
     * Non-null only when this object created the executor; close shuts down only that one.
     */
    private final ExecutorService ownedExecutor;
    private final Downloader downloader;
    private final Runtime runtime;
    private final Store store;
    /**
     * Guarded by this object's lock; it holds the latest import that has neither completed nor
     * been canceled.
     */
    private ActiveOperation activeOperation;
    private boolean closed;

    public SourceImportActions(Context context) {
        Context app = context.getApplicationContext();
        ExecutorService service = Executors.newSingleThreadExecutor();
        SourceRuntimeManager manager = SourceRuntimeManager.get(app);
        executor = service;
        ownedExecutor = service;
        // The method references bind one importer and one store instance, created once here.
        downloader = new SourceScriptImporter()::download;
        runtime = new Runtime() {
            @Override
            public void activate(ImportedSource source, SourceRuntimeEngine.LoadCallback callback) {
                manager.activate(source, callback);
            }

            @Override
            public ImportedSource active() {
                return manager.getActiveSource();
            }

            @Override
            public ImportedSource rollback() {
                return manager.rollbackActive();
            }
        };
        store = new SourceScriptStore(app)::hasPrevious;
    }

    SourceImportActions(
            Executor executor, Downloader downloader, Runtime runtime, Store store) {
        this.executor = executor;
        ownedExecutor = null;
        this.downloader = downloader;
        this.runtime = runtime;
        this.store = store;
    }

    public synchronized Operation importSource(String url, Callback callback) {
        cancelActive();
        // After close, a pre-canceled operation is returned and no task is queued, so the callback
        // never fires.
        if (closed) return ActiveOperation.canceled();
        ActiveOperation operation = new ActiveOperation();
        activeOperation = operation;
        executor.execute(() -> {
            // Returns false if the operation was canceled before the task ran; otherwise it
            // records this thread so cancel can interrupt the download.
            if (!operation.start()) return;
            try {
                ImportedSource source = downloader.download(url);
                // The thread is released before activation, so a later cancel cannot interrupt
                // this worker while it activates or runs other queued tasks.
                operation.stopRunning();
                // A canceled import's download result is dropped and never activated.
                if (operation.isCanceled()) return;
                runtime.activate(source, new SourceRuntimeEngine.LoadCallback() {
                    @Override
                    public void onLoaded(JsonObject capabilitiesReport) {
                        // complete returns false for a canceled or already finished operation, so
                        // a superseded import never calls back.
                        if (complete(operation)) {
                            callback.onSuccess(source, capabilitiesReport);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (complete(operation)) {
                            callback.onFailure(error);
                        }
                    }
                });
            } catch (Exception exception) {
                // Covers download failures, including one caused by the interrupt from cancel; in
                // that case complete fails and no error is reported.
                operation.stopRunning();
                if (complete(operation)) {
                    callback.onFailure(exception.getMessage());
                }
            }
        });
        return operation;
    }

    public ImportedSource getActiveSource() {
        return runtime.active();
    }

    public ImportedSource rollback() {
        return runtime.rollback();
    }

    public boolean hasPrevious() {
        return store.hasPrevious();
    }

    private synchronized boolean complete(ActiveOperation operation) {
        if (!operation.complete()) return false;
        // Only clears the field if it still points here, so a newer import started meanwhile stays
        // tracked.
        if (activeOperation == operation) activeOperation = null;
        return true;
    }

    private synchronized void cancelActive() {
        ActiveOperation operation = activeOperation;
        if (operation == null) return;
        operation.cancel();
        activeOperation = null;
    }

    @Override
    public synchronized void close() {
        // Repeated calls do nothing.
        if (closed) return;
        closed = true;
        cancelActive();
        if (ownedExecutor != null) ownedExecutor.shutdownNow();
    }

    public interface Operation {
        void cancel();
    }

    public interface Callback {
        void onSuccess(ImportedSource source, JsonObject capabilitiesReport);

        void onFailure(String error);
    }

    interface Downloader {
        ImportedSource download(String url) throws Exception;
    }

    interface Runtime {
        void activate(ImportedSource source, SourceRuntimeEngine.LoadCallback callback);

        ImportedSource active();

        ImportedSource rollback();
    }

    interface Store {
        boolean hasPrevious();
    }

    /**
     * Has two terminal states, canceled and complete, and only the first to be reached wins. It
     * uses its own lock, separate from the outer object's.
     */
    private static final class ActiveOperation implements Operation {
        private Thread runningThread;
        private boolean canceled;
        private boolean complete;

        static ActiveOperation canceled() {
            ActiveOperation operation = new ActiveOperation();
            operation.canceled = true;
            return operation;
        }

        synchronized boolean start() {
            if (canceled || complete) return false;
            runningThread = Thread.currentThread();
            return true;
        }

        synchronized void stopRunning() {
            runningThread = null;
        }

        synchronized boolean complete() {
            if (canceled || complete) return false;
            complete = true;
            runningThread = null;
            return true;
        }

        synchronized boolean isCanceled() {
            return canceled;
        }

        @Override
        public synchronized void cancel() {
            if (canceled || complete) return;
            canceled = true;
            Thread thread = runningThread;
            // Interrupting breaks a blocking download. runningThread is null once the download has
            // finished, so activation is never interrupted.
            if (thread != null) thread.interrupt();
            runningThread = null;
        }
    }
}
