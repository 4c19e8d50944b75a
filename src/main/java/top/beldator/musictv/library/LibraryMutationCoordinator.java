package top.beldator.musictv.library;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * 串行执行账号数据改动：前一个改动调用完成回调后才开始下一个。
 */
public final class LibraryMutationCoordinator {

    private static final LibraryMutationCoordinator SHARED = new LibraryMutationCoordinator();

    private final Queue<Mutation> pending = new ArrayDeque<>();
    private boolean running;

    public static LibraryMutationCoordinator shared() {
        return SHARED;
    }

    public synchronized void enqueue(Mutation mutation) {
        pending.add(mutation);
        startNextIfIdle();
    }

    private synchronized void startNextIfIdle() {
        if (running) return;
        Mutation next = pending.poll();
        if (next == null) return;
        running = true;
        // start runs under the lock. A mutation that completes synchronously re-enters finish on
        // the same thread, which Java's reentrant monitor allows. One that throws instead is
        // finished here, so the queue goes on, and its exception still reaches the caller.
        try {
            next.start(this::finish);
        } catch (RuntimeException error) {
            finish();
            throw error;
        }
    }

    private void finish() {
        synchronized (this) {
            // A completion that arrives while nothing is running is ignored.
            if (!running) return;
            running = false;
        }
        startNextIfIdle();
    }

    public interface Mutation {
        void start(Runnable onComplete);
    }
}
