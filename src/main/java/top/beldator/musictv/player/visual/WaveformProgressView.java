/*
 * Draws a row of rounded bars whose heights follow an audio spectrum, or a fixed sine-shaped
 * profile when there is none. Bars left of the playback position are painted as played, and
 * elapsed and remaining time are printed underneath. Position is stored as an anchor value plus
 * the uptime at which it was set, so interpolatedPosition can derive the current position for each
 * frame and key press without new setProgress calls. Spectrum targets come from the shared
 * PlaybackSpectrumBus, polled in onDraw, or from setSpectrum, which detaches the bus, and
 * displayed bars ease toward those targets. Left and right D-pad keys move the position by ten
 * seconds and report it through OnSeekListener.
 */
package top.beldator.musictv.player.visual;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;

import java.util.Arrays;

import top.beldator.musictv.player.audio.PlaybackSpectrumBus;

/**
 * Waveform-style playback progress bar with D-pad seeking for TV playback.
 */
public final class WaveformProgressView extends View {
    /**
     * Receives the clamped target of each D-pad seek after the view has already moved its own
     * position there.
     */
    public interface OnSeekListener {
        void onSeekRequested(long positionMs);
    }

    /**
     * Upper bound on barCount, which is why fallbackHeights can be sized by it.
     */
    private static final int MAX_BARS = 96;
    /**
     * Longer input to setSpectrum is truncated to this many bins.
     */
    private static final int MAX_SPECTRUM_BINS = 128;
    private static final long DEFAULT_SEEK_STEP_MS = 10_000L;
    /**
     * Time constant of the exponential easing: after 40 ms a bar has covered about 63% of the gap
     * to its target.
     */
    private static final float SPECTRUM_RESPONSE_TIME_MS = 40f;

    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint remainingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * spectrum holds the smoothed values that are drawn and targetSpectrum the latest input; only
     * the first spectrumCount entries of each are read.
     */
    private final float[] spectrum = new float[MAX_SPECTRUM_BINS];
    private final float[] targetSpectrum = new float[MAX_SPECTRUM_BINS];
    private final float[] fallbackHeights = new float[MAX_BARS];
    /**
     * Reused label buffers, so redraws format times without allocating strings; the remaining-time
     * buffer has one extra slot for its leading minus sign.
     */
    private final char[] currentTimeChars = new char[24];
    private final char[] remainingTimeChars = new char[25];
    /**
     * Reused on every poll; only its generation field is read here.
     */
    private final PlaybackSpectrumBus.Snapshot spectrumSnapshot =
            new PlaybackSpectrumBus.Snapshot();

    private final float density;
    private final float barWidth;
    private final float barGap;
    private final float minBarHeight;
    private final float cornerRadius;
    private final float horizontalPadding;
    private final float verticalPadding;
    private final float timeGap;
    private final float focusStrokeWidth;

    private OnSeekListener onSeekListener;
    private PlaybackSpectrumBus spectrumSource;
    private long durationMs;
    /**
     * Position at progressAnchorUptimeMs, not the live position; the live value comes from
     * interpolatedPosition.
     */
    private long positionMs;
    private long progressAnchorUptimeMs;
    /**
     * Zero means no previous frame, and onDraw then assumes a 16 ms step.
     */
    private long previousFrameUptimeMs;
    /**
     * Long.MIN_VALUE can never equal a real second count, so the first updateTimeLabels call
     * always writes both labels.
     */
    private long displayedPositionSecond = Long.MIN_VALUE;
    private long displayedRemainingSecond = Long.MIN_VALUE;
    private long displayedSpectrumGeneration = Long.MIN_VALUE;
    private int barCount;
    /**
     * Zero means no spectrum, and onDraw draws fallbackHeights instead.
     */
    private int spectrumCount;
    private int currentTimeLength;
    private int remainingTimeLength;
    private boolean playing;
    private boolean animationEnabled;

    public WaveformProgressView(Context context) {
        this(context, null);
    }

    public WaveformProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spectrumSource = PlaybackSpectrumBus.getShared();
        density = getResources().getDisplayMetrics().density;
        barWidth = dp(4);
        barGap = dp(3);
        minBarHeight = dp(3);
        cornerRadius = dp(2);
        horizontalPadding = dp(14);
        verticalPadding = dp(10);
        timeGap = dp(8);
        focusStrokeWidth = dp(2);

        playedPaint.setColor(Color.WHITE);
        remainingPaint.setColor(0x66FFFFFF);
        textPaint.setColor(0xE6FFFFFF);
        textPaint.setTextSize(sp(13));
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        focusPaint.setColor(0xCCFFFFFF);
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeWidth(focusStrokeWidth);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Leaves the labels at "0:00" and "-0:00" before any real progress arrives.
        setProgress(0L, 0L);
    }

    public void setOnSeekListener(OnSeekListener listener) {
        onSeekListener = listener;
    }

    public void setProgress(long requestedPositionMs, long requestedDurationMs) {
        durationMs = Math.max(0L, requestedDurationMs);
        positionMs = clampSeekPosition(requestedPositionMs, durationMs);
        // Restarts interpolation from the new position, so time elapsed before this call is not
        // added to it.
        progressAnchorUptimeMs = SystemClock.uptimeMillis();
        updateTimeLabels(positionMs);
        invalidate();
    }

    public void setPlaying(boolean newValue) {
        if (playing == newValue) return;
        long now = SystemClock.uptimeMillis();
        // Folds the elapsed time into the anchor under the old playing state before flipping it;
        // for example, playing from an anchor of 5000 ms and pausing 2000 ms later stores 7000 ms.
        positionMs = interpolatedPosition(
                positionMs, durationMs, now - progressAnchorUptimeMs, playing);
        progressAnchorUptimeMs = now;
        playing = newValue;
        // Makes the first frame after the change use the default 16 ms step rather than the time
        // spent in the old state.
        previousFrameUptimeMs = 0L;
        postInvalidateOnAnimation();
    }

    public void setAnimationEnabled(boolean enabled) {
        if (animationEnabled == enabled) return;
        animationEnabled = enabled;
        previousFrameUptimeMs = 0L;
        if (enabled) postInvalidateOnAnimation();
    }

    public long getPositionMs() {
        return interpolatedPosition(
                positionMs,
                durationMs,
                SystemClock.uptimeMillis() - progressAnchorUptimeMs,
                playing);
    }

    /**
     * Accepts an external normalized spectrum snapshot and detaches from the
     * shared spectrum source. Passing null or a non-positive length clears the spectrum.
     */
    public void setSpectrum(float[] bands) {
        setSpectrum(bands, bands == null ? 0 : bands.length);
    }

    public void setSpectrum(float[] bands, int length) {
        // After this, onDraw no longer polls the shared bus, even for later calls with data.
        spectrumSource = null;
        if (bands == null || length <= 0) {
            spectrumCount = 0;
            Arrays.fill(spectrum, 0f);
            Arrays.fill(targetSpectrum, 0f);
            invalidate();
            return;
        }
        // Bounded by the given length, the actual array length and the buffer size.
        int count = Math.min(Math.min(length, bands.length), MAX_SPECTRUM_BINS);
        // On the first frame the displayed values jump straight to the input instead of easing up
        // from zero.
        boolean firstFrame = spectrumCount == 0;
        for (int index = 0; index < count; index++) {
            float value = clampUnit(bands[index]);
            targetSpectrum[index] = value;
            if (firstFrame) spectrum[index] = value;
        }
        spectrumCount = count;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred size is 520 by 82 dp; resolveSize keeps it unless the parent's spec demands
        // otherwise.
        int desiredWidth = Math.round(dp(520));
        int desiredHeight = Math.round(dp(82));
        setMeasuredDimension(
                resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        float availableWidth = Math.max(
                0f,
                width - getPaddingLeft() - getPaddingRight() - horizontalPadding * 2f);
        // n bars need n widths and n-1 gaps, giving n ≤ (available + gap) / (width + gap); at
        // density 1 and width 520 with no padding, (492 + 3) / 7 gives 70 bars, and the result is
        // held between 1 and MAX_BARS.
        barCount = Math.min(
                MAX_BARS,
                Math.max(1, (int) ((availableWidth + barGap) / (barWidth + barGap))));
        for (int index = 0; index < barCount; index++) {
            // Two sine waves around 0.28 give an uneven but repeatable profile of roughly 0 to
            // 0.6, clamped into [0, 1].
            float value = 0.28f
                    + (float) Math.sin(index * 0.47f) * 0.18f
                    + (float) Math.sin(index * 0.13f + 1.7f) * 0.14f;
            fallbackHeights[index] = clampUnit(value);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        long displayedPosition = interpolatedPosition(
                positionMs, durationMs, now - progressAnchorUptimeMs, playing);
        updateTimeLabels(displayedPosition);
        readLatestSpectrum();
        // Frame steps are clamped to 0–100 ms so a long stall cannot make the easing jump further
        // than a 100 ms step would.
        long frameDeltaMs = previousFrameUptimeMs == 0L
                ? 16L
                : Math.max(0L, Math.min(100L, now - previousFrameUptimeMs));
        previousFrameUptimeMs = now;
        // Paused bars snap to their targets; when playing with animation disabled the displayed
        // spectrum is left as it is.
        if (animationEnabled && playing) advanceSpectrumFrame(frameDeltaMs);
        else if (!playing) snapSpectrumToTarget();
        float left = getPaddingLeft() + horizontalPadding;
        float right = getWidth() - getPaddingRight() - horizontalPadding;
        float top = getPaddingTop() + verticalPadding;
        float bottom = getHeight() - getPaddingBottom() - verticalPadding;
        // The bars stand on a baseline one text height plus timeGap above the time labels.
        float waveformBottom = bottom - textPaint.getTextSize() - timeGap;
        float maxBarHeight = Math.max(minBarHeight, waveformBottom - top);
        float progress = durationMs > 0 ? (float) displayedPosition / durationMs : 0f;
        float progressX = left + (right - left) * progress;

        for (int index = 0; index < barCount; index++) {
            float value = spectrumCount > 0
                    ? spectrum[index * spectrumCount / barCount]
                    : fallbackHeights[index];
            float height = minBarHeight + value * (maxBarHeight - minBarHeight);
            float barLeft = left + index * (barWidth + barGap);
            // Stops once a bar would cross the right edge, since barCount may be clamped up to 1
            // or not match the current padding.
            if (barLeft + barWidth > right) break;
            float barCenter = barLeft + barWidth * 0.5f;
            canvas.drawRoundRect(
                    barLeft,
                    waveformBottom - height,
                    barLeft + barWidth,
                    waveformBottom,
                    cornerRadius,
                    cornerRadius,
                    barCenter <= progressX ? playedPaint : remainingPaint);
        }

        canvas.drawText(currentTimeChars, 0, currentTimeLength, left, bottom, textPaint);
        // The remaining time is right-aligned by measuring its width first.
        float remainingWidth = textPaint.measureText(remainingTimeChars, 0, remainingTimeLength);
        canvas.drawText(
                remainingTimeChars,
                0,
                remainingTimeLength,
                right - remainingWidth,
                bottom,
                textPaint);

        if (isFocused()) {
            // Insetting by half the stroke keeps the outline from being clipped at the view
            // bounds.
            float inset = focusStrokeWidth * 0.5f;
            canvas.drawRoundRect(
                    inset,
                    inset,
                    getWidth() - inset,
                    getHeight() - inset,
                    dp(12),
                    dp(12),
                    focusPaint);
        }
        // Frames are self-scheduled only while animating and playing; otherwise the view redraws
        // only when invalidated.
        if (animationEnabled && playing) postInvalidateOnAnimation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Seeks from the interpolated position, not the possibly stale anchor.
        long position = getPositionMs();
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            requestSeek(seekBackwardTarget(position, DEFAULT_SEEK_STEP_MS));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            requestSeek(seekForwardTarget(position, durationMs, DEFAULT_SEEK_STEP_MS));
            return true;
        }
        // Other keys, including up and down focus moves, keep the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Focus changes alter the drawable state, so a redraw shows or hides the focus outline.
        invalidate();
    }

    static long clampSeekPosition(long requestedMs, long mediaDurationMs) {
        long duration = Math.max(0L, mediaDurationMs);
        // Negative requests and an unknown or zero duration both give 0.
        if (requestedMs <= 0L || duration == 0L) return 0L;
        return Math.min(requestedMs, duration);
    }

    static long seekForwardTarget(
            long currentMs, long mediaDurationMs, long stepMs) {
        long current = clampSeekPosition(currentMs, mediaDurationMs);
        long remaining = Math.max(0L, mediaDurationMs - current);
        // Comparing the step with the remaining time avoids overflow in current + step; with
        // duration 180000, current 175000 and step 10000 the result is 180000.
        return stepMs >= remaining ? mediaDurationMs : current + stepMs;
    }

    static long interpolatedPosition(long anchorMs,
                                     long mediaDurationMs,
                                     long elapsedSinceAnchorMs,
                                     boolean isPlaying) {
        long anchor = clampSeekPosition(anchorMs, mediaDurationMs);
        // When paused or with no positive elapsed time the anchor is returned unchanged.
        if (!isPlaying || elapsedSinceAnchorMs <= 0L) return anchor;
        long remaining = Math.max(0L, mediaDurationMs - anchor);
        return elapsedSinceAnchorMs >= remaining
                ? mediaDurationMs
                : anchor + elapsedSinceAnchorMs;
    }

    static float interpolateSpectrum(
            float currentValue, float targetValue, long frameDeltaMs) {
        long safeDeltaMs = Math.max(0L, frameDeltaMs);
        // blend is 1 - e^(-Δ/40); a 16 ms frame gives about 0.33, and a zero or negative delta
        // leaves the value unchanged.
        float blend = 1f - (float) Math.exp(
                -safeDeltaMs / SPECTRUM_RESPONSE_TIME_MS);
        return currentValue + (targetValue - currentValue) * blend;
    }

    /**
     * Writes [-]m:ss, or [-]h:mm:ss once there are hours, and returns the length; 65 gives "1:05"
     * and 3725 gives "1:02:05", with minutes padded only after hours.
     */
    static int writeTime(char[] destination, long totalSeconds, boolean negative) {
        long safeSeconds = Math.max(0L, totalSeconds);
        long hours = safeSeconds / 3_600L;
        long minutes = (safeSeconds % 3_600L) / 60L;
        long seconds = safeSeconds % 60L;
        int offset = 0;

        if (negative) destination[offset++] = '-';
        if (hours > 0L) {
            offset = writeNumber(destination, offset, hours);
            destination[offset++] = ':';
            destination[offset++] = (char) ('0' + minutes / 10L);
            destination[offset++] = (char) ('0' + minutes % 10L);
        } else {
            offset = writeNumber(destination, offset, minutes);
        }

        destination[offset++] = ':';
        destination[offset++] = (char) ('0' + seconds / 10L);
        destination[offset++] = (char) ('0' + seconds % 10L);
        return offset;
    }

    private static int writeNumber(
            char[] destination, int offset, long value) {
        // Fills digits from the right end backward; a value of 0 still writes one digit.
        int end = offset + decimalDigits(value);
        for (int index = end - 1; index >= offset; index--) {
            destination[index] = (char) ('0' + value % 10L);
            value /= 10L;
        }
        return end;
    }

    private static int decimalDigits(long value) {
        int digits = 1;
        while (value >= 10L) {
            value /= 10L;
            digits++;
        }
        return digits;
    }

    private void requestSeek(long requestedPositionMs) {
        // With no known duration nothing is seeked and the listener is not called.
        if (durationMs <= 0L) return;
        long targetPositionMs = clampSeekPosition(requestedPositionMs, durationMs);
        // The view moves first, so the listener sees a view already at the target.
        setProgress(targetPositionMs, durationMs);
        if (onSeekListener != null) onSeekListener.onSeekRequested(targetPositionMs);
    }

    private void readLatestSpectrum() {
        if (spectrumSource == null) return;
        spectrumSource.copyLatest(targetSpectrum, spectrumSnapshot);
        // An unchanged generation means the frame was already handled, so it is not clamped or
        // snapped again.
        if (displayedSpectrumGeneration == spectrumSnapshot.generation) return;
        displayedSpectrumGeneration = spectrumSnapshot.generation;
        // The shared bus delivers 24 bands.
        for (int index = 0; index < PlaybackSpectrumBus.BAND_COUNT; index++) {
            targetSpectrum[index] = clampUnit(targetSpectrum[index]);
        }
        // On the first bus data the bars take the bus band count and jump to it instead of easing
        // from zero.
        if (spectrumCount == 0) {
            spectrumCount = PlaybackSpectrumBus.BAND_COUNT;
            snapSpectrumToTarget();
        }
    }

    private void advanceSpectrumFrame(long frameDeltaMs) {
        for (int index = 0; index < spectrumCount; index++) {
            spectrum[index] = interpolateSpectrum(
                    spectrum[index], targetSpectrum[index], frameDeltaMs);
        }
    }

    private void snapSpectrumToTarget() {
        // Copies only the active bins, leaving the rest of the buffer untouched.
        System.arraycopy(targetSpectrum, 0, spectrum, 0, spectrumCount);
    }

    private void updateTimeLabels(long displayedPositionMs) {
        long displayedPositionSeconds = displayedPositionMs / 1_000L;
        // Remaining time is floored after subtracting milliseconds: duration 180500 at position
        // 1000 gives 179 s, shown as "-2:59".
        long remainingSeconds =
                Math.max(0L, durationMs - displayedPositionMs) / 1_000L;
        // Labels are reformatted only when their whole second changes, so most frames skip
        // formatting.
        if (displayedPositionSeconds != this.displayedPositionSecond) {
            currentTimeLength = writeTime(currentTimeChars, displayedPositionSeconds, false);
            this.displayedPositionSecond = displayedPositionSeconds;
        }
        if (remainingSeconds != displayedRemainingSecond) {
            remainingTimeLength = writeTime(remainingTimeChars, remainingSeconds, true);
            displayedRemainingSecond = remainingSeconds;
        }
    }

    static long seekBackwardTarget(long currentMs, long stepMs) {
        // Any position at or below one step seeks to the start.
        if (currentMs <= stepMs) return 0L;
        return currentMs - stepMs;
    }

    private float dp(float value) {
        return value * density;
    }

    private float sp(float value) {
        // Unlike dp, this also follows the user's font scale.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                value,
                getResources().getDisplayMetrics());
    }

    private static float clampUnit(float value) {
        // NaN and non-positive values become 0; values above 1 become 1.
        if (Float.isNaN(value) || value <= 0f) return 0f;
        return Math.min(1f, value);
    }
}
