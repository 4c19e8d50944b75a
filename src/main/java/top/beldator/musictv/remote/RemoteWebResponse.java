/*
 * Builds NanoHTTPD fixed-length responses that run a callback once the server has finished with
 * the body. The text is encoded as UTF-8 and wrapped in a stream whose close runs the callback.
 */
package top.beldator.musictv.remote;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RemoteWebResponse {
    private RemoteWebResponse() {
    }

    public static NanoHTTPD.Response afterSent(NanoHTTPD.Response.IStatus status, String mimeType, String body,
            Runnable completion) {
        // The declared length is the UTF-8 byte count, not the character count, so a body of "é"
        // is sent as 2 bytes.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return NanoHTTPD.newFixedLengthResponse(status, mimeType,
                new CompletionInputStream(bytes, completion), bytes.length);
    }

    // Runs the completion once, when the server closes the body stream after sending it.
    private static final class CompletionInputStream extends ByteArrayInputStream {
        private final Runnable completion;
        private final AtomicBoolean completed = new AtomicBoolean();

        private CompletionInputStream(byte[] bytes, Runnable completion) {
            super(bytes);
            this.completion = completion;
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                // compareAndSet stops a repeated close from running the completion again, and the
                // finally block runs it even when closing throws.
                if (completed.compareAndSet(false, true)) {
                    completion.run();
                }
            }
        }
    }
}
