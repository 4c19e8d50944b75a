/*
 * Runs at most one server, which waits for a source URL and then hands it to a listener. A
 * generation counter ties each server's callback to its session. Every start, close and delivery
 * bumps the counter, so URLs from a replaced, closed or finished session are dropped.
 */
package top.beldator.musictv.remote.sourceimport;

import java.io.IOException;

public final class SourceImportRemoteSession implements AutoCloseable {

    public interface Factory {
        Server create(Listener listener);
    }

    public interface Server {
        void start() throws IOException;

        void stop();
    }

    public interface Listener {
        void onSourceUrl(String url);
    }

    private final Factory factory;
    private Server active;
    private long generation;

    public SourceImportRemoteSession(Factory factory) {
        this.factory = factory;
    }

    public synchronized void start(Listener listener) throws IOException {
        // Stops any earlier server first, and close's bump makes that server's pending callbacks
        // stale.
        close();
        long sessionGeneration = ++generation;
        Server server = factory.create(sourceUrl -> deliver(sessionGeneration, listener, sourceUrl));
        active = server;
        try {
            server.start();
        } catch (IOException error) {
            // Active may already be null if a URL was delivered while start ran; only otherwise is
            // state reset here.
            if (active == server) {
                active = null;
                generation++;
            }
            server.stop();
            throw error;
        }
    }

    private void deliver(long sessionGeneration, Listener listener, String sourceUrl) {
        Server server;
        synchronized (this) {
            // Only the first URL of the current session gets past this check.
            if (sessionGeneration != generation || active == null) return;
            server = active;
            active = null;
            generation++;
        }
        // Stop and the listener run after the lock is released, so a slow stop or listener does
        // not block start, close or isActive on other threads.
        server.stop();
        listener.onSourceUrl(sourceUrl);
    }

    @Override
    public synchronized void close() {
        generation++;
        Server server = active;
        if (server == null) return;
        active = null;
        server.stop();
    }

    synchronized boolean isActive() {
        return active != null;
    }
}
