package top.beldator.musictv.ui.background;

/**
 * Tracks which of two ping-pong simulation textures is read and which is
 * written; the roles exchange on every swap.
 */
final class FluidPingPongState {
    private int readIndex;

    int readIndex() {
        return readIndex;
    }

    int writeIndex() {
        // XOR with 1 maps 0 to 1 and 1 to 0, so the write index always differs from the read
        // index.
        return readIndex ^ 1;
    }

    void swap() {
        readIndex ^= 1;
    }

    void reset() {
        readIndex = 0;
    }
}
