/*
 * Acts as a pass-through audio processor that copies PCM input to its output byte for byte while
 * tapping it for a visualizer. onConfigure checks the format and prepares one Goertzel coefficient
 * per band. Each queued buffer is then downmixed frame by frame into a 1024-sample mono window.
 * Every full window is reduced by SpectrumMath and published to the PlaybackSpectrumBus. Any
 * failure during setup or analysis only turns the tap off, and audio keeps flowing.
 */
package top.beldator.musictv.player.audio;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Pass-through PCM processor. Audio is copied to the output unchanged while windows of mono samples
 * are analyzed and published to a {@link PlaybackSpectrumBus}.
 */
public final class PlaybackSpectrumAnalyzer extends BaseAudioProcessor {
    private static final int WINDOW_SIZE = 1024;
    // PCM encodings outside the Android platform range, as reported by the audio format.
    private static final int ENCODING_PCM_24BIT = 0x20000000;
    private static final int ENCODING_PCM_32BIT = 0x30000000;
    private final PlaybackSpectrumBus spectrumBus;
    private final float[] sampleWindow = new float[WINDOW_SIZE];
    private final float[] coefficients = new float[PlaybackSpectrumBus.BAND_COUNT];
    private final float[] previousBands = new float[PlaybackSpectrumBus.BAND_COUNT];
    private final float[] outputBands = new float[PlaybackSpectrumBus.BAND_COUNT];
    private int channelCount;
    private int encoding;
    private int bytesPerSample;
    private int windowPosition;
    private boolean analysisSupported;

    public PlaybackSpectrumAnalyzer() {
        this(PlaybackSpectrumBus.getShared());
    }

    public PlaybackSpectrumAnalyzer(PlaybackSpectrumBus spectrumBus) {
        this.spectrumBus = spectrumBus;
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) {
        // Clamped to at least one so the divisions below and the mono average never divide by
        // zero.
        channelCount = Math.max(1, inputAudioFormat.channelCount);
        encoding = inputAudioFormat.encoding;
        // Example: stereo 16-bit has 4 bytes per frame, giving 2 bytes per sample. An unknown
        // frame size gives 0, which isSupportedEncoding always rejects.
        bytesPerSample = inputAudioFormat.bytesPerFrame > 0
                ? inputAudioFormat.bytesPerFrame / channelCount
                : 0;
        analysisSupported = inputAudioFormat.sampleRate > 0
                && isSupportedEncoding(encoding, bytesPerSample);
        if (analysisSupported) {
            try {
                // Coefficients depend on the sample rate, so they are rebuilt on every
                // reconfigure.
                SpectrumMath.prepareCoefficients(inputAudioFormat.sampleRate, coefficients);
            } catch (RuntimeException ignored) {
                analysisSupported = false;
            }
        }
        return inputAudioFormat;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        // The position is read before anything consumes the buffer. analyze reads with absolute
        // gets and does not move the position.
        int start = inputBuffer.position();
        int length = inputBuffer.remaining();
        if (analysisSupported && length > 0) {
            try {
                analyze(inputBuffer, start, inputBuffer.limit());
            } catch (RuntimeException ignored) {
                // Disable the tap rather than interrupting playback.
                analysisSupported = false;
            }
        }

        // Copy the input unchanged into the output buffer and mark the input as consumed.
        ByteBuffer input = inputBuffer.duplicate();
        ((Buffer) inputBuffer).position(inputBuffer.limit());
        // The output has exactly the input's length because the audio is not altered.
        ByteBuffer output = replaceOutputBuffer(length);
        output.put(input);
        ((Buffer) output).flip();
    }

    @Override
    protected void onFlush() {
        // Discards a partly filled window and the smoothing history so the bands from before a
        // seek don't leak into the next window.
        windowPosition = 0;
        Arrays.fill(previousBands, 0f);
        Arrays.fill(outputBands, 0f);
    }

    @Override
    protected void onReset() {
        // Analysis stays off until the next onConfigure re-enables it. Readers see zeroed bands
        // immediately.
        analysisSupported = false;
        spectrumBus.clear();
    }

    private void analyze(ByteBuffer input, int start, int end) {
        // The loop stops at the last whole frame, so a trailing partial frame in a buffer is
        // skipped, not carried over. windowPosition does persist across buffers, so one window can
        // span several queueInput calls.
        int frameBytes = bytesPerSample * channelCount;
        for (int frame = start; frame + frameBytes <= end; frame += frameBytes) {
            float mono = 0f;
            for (int channel = 0; channel < channelCount; channel++) {
                mono += readSample(input, frame + channel * bytesPerSample);
            }
            // Averages the channels so the level doesn't grow with channel count. Example: L=0.5,
            // R=-0.5 gives 0.
            sampleWindow[windowPosition++] = mono / channelCount;
            if (windowPosition == WINDOW_SIZE) {
                float level = SpectrumMath.analyze(
                        sampleWindow, WINDOW_SIZE, coefficients, previousBands, outputBands);
                spectrumBus.publish(outputBands, level, System.nanoTime());
                windowPosition = 0;
            }
        }
    }

    private float readSample(ByteBuffer input, int offset) {
        switch (encoding) {
            case C.ENCODING_PCM_16BIT:
                // Dividing by 32768 maps -32768 to -1.0 and 32767 to just under 1.0.
                return readSigned16(input, offset, false) / 32768f;
            case C.ENCODING_PCM_16BIT_BIG_ENDIAN:
                return readSigned16(input, offset, true) / 32768f;
            case C.ENCODING_PCM_8BIT:
                // 8-bit PCM is unsigned with 128 as silence: byte 0 gives -1.0 and byte 255 gives
                // 127/128.
                return ((input.get(offset) & 0xff) - 128) / 128f;
            case ENCODING_PCM_24BIT:
                return readSigned24(input, offset, false) / 8388608f;
            case C.ENCODING_PCM_24BIT_BIG_ENDIAN:
                return readSigned24(input, offset, true) / 8388608f;
            case ENCODING_PCM_32BIT:
                return readSigned32(input, offset, false) / 2147483648f;
            case C.ENCODING_PCM_32BIT_BIG_ENDIAN:
                return readSigned32(input, offset, true) / 2147483648f;
            case C.ENCODING_PCM_FLOAT:
                // Float samples are read as little-endian bits. NaN or infinite values become
                // silence, and everything else is clamped to -1..1.
                float value = Float.intBitsToFloat(readSigned32(input, offset, false));
                if (Float.isNaN(value) || Float.isInfinite(value)) {
                    return 0f;
                }
                return Math.max(-1f, Math.min(1f, value));
            default:
                return 0f;
        }
    }

    private static int readSigned16(ByteBuffer input, int offset, boolean bigEndian) {
        int first = input.get(offset) & 0xff;
        int second = input.get(offset + 1) & 0xff;
        int value = bigEndian ? (first << 8) | second : (second << 8) | first;
        // The short cast sign-extends. Example: bytes 0x00,0x80 little-endian give 0x8000, which
        // becomes -32768.
        return (short) value;
    }

    private static int readSigned24(ByteBuffer input, int offset, boolean bigEndian) {
        int first = input.get(offset) & 0xff;
        int second = input.get(offset + 1) & 0xff;
        int third = input.get(offset + 2) & 0xff;
        int value = bigEndian
                ? (first << 16) | (second << 8) | third
                : (third << 16) | (second << 8) | first;
        // Shifting left then arithmetically right copies bit 23 into the top byte. Example:
        // 0xFFFFFF becomes -1 and 0x800000 becomes -8388608.
        return (value << 8) >> 8;
    }

    private static int readSigned32(ByteBuffer input, int offset, boolean bigEndian) {
        int first = input.get(offset) & 0xff;
        int second = input.get(offset + 1) & 0xff;
        int third = input.get(offset + 2) & 0xff;
        int fourth = input.get(offset + 3) & 0xff;
        return bigEndian
                ? (first << 24) | (second << 16) | (third << 8) | fourth
                : (fourth << 24) | (third << 16) | (second << 8) | first;
    }

    /**
     * The byte width must match the encoding, or samples would be read from the wrong offsets.
     */
    private static boolean isSupportedEncoding(int encoding, int bytesPerSample) {
        switch (encoding) {
            case C.ENCODING_PCM_8BIT:
                return bytesPerSample == 1;
            case C.ENCODING_PCM_16BIT:
            case C.ENCODING_PCM_16BIT_BIG_ENDIAN:
                return bytesPerSample == 2;
            case ENCODING_PCM_24BIT:
            case C.ENCODING_PCM_24BIT_BIG_ENDIAN:
                return bytesPerSample == 3;
            case ENCODING_PCM_32BIT:
            case C.ENCODING_PCM_32BIT_BIG_ENDIAN:
            case C.ENCODING_PCM_FLOAT:
                return bytesPerSample == 4;
            default:
                return false;
        }
    }
}
