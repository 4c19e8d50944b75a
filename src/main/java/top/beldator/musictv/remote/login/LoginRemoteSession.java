/*
 * Runs at most one login server at a time and passes only its first reported login to the
 * listener, stopping that server. A generation counter, advanced by each start, close, failed
 * start and delivery, tags every server's callback, so logins from a replaced or already-used
 * server are dropped.
 */
package top.beldator.musictv.remote.login;

import java.io.IOException;

public final class LoginRemoteSession implements AutoCloseable {
    public interface Listener {
        void onLogin(String url, String username, String password, String token);
    }

    public interface Server {
        void start() throws IOException;

        void stop();
    }

    public interface Factory {
        Server create(Listener listener);
    }

    private final Factory factory;
    private Server active;
    private long generation;

    public LoginRemoteSession(Factory factory) {
        this.factory = factory;
    }

    public synchronized void start(Listener listener) throws IOException {
        // Closing first stops any previous server and moves the generation on, so that server's
        // late callbacks no longer match.
        close();
        long expectedGeneration = ++generation;
        Server server = factory.create((url, username, password, token) ->
                deliver(expectedGeneration, listener, url, username, password, token));
        active = server;
        try {
            server.start();
        } catch (IOException exception) {
            // The identity check covers a login delivered while start was still running, which has
            // already cleared the server; otherwise the failed server is dropped and its
            // generation retired before it is stopped and the error rethrown.
            if (active == server) {
                active = null;
                generation++;
            }
            server.stop();
            throw exception;
        }
    }

    private void deliver(
            long expectedGeneration,
            Listener listener,
            String url,
            String username,
            String password,
            String token
    ) {
        Server accepted;
        synchronized (this) {
            // Only the first login from the current session is delivered.
            if (expectedGeneration != generation || active == null) {
                return;
            }
            accepted = active;
            active = null;
            generation++;
        }
        // Stopping and notifying happen after the lock is released, so other session calls are not
        // held up while they run.
        accepted.stop();
        listener.onLogin(url, username, password, token);
    }

    @Override
    public synchronized void close() {
        generation++;
        Server current = active;
        if (current == null) {
            return;
        }
        active = null;
        current.stop();
    }

    synchronized boolean isActive() {
        return active != null;
    }
}
