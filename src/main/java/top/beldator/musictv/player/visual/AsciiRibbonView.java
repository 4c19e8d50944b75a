/*
 * Draws an animated field of ASCII glyphs that follows the audio spectrum, and hides itself from
 * accessibility. A tick on the UI thread eases the motion level, advances animation time and reads
 * the live spectrum or makes one up. It then copies that state and hands it to a single background
 * thread. That thread renders AsciiRibbonField into the spare GlyphVertexBatch and posts it back.
 * finishParticleFrame swaps the spare batch with the displayed one, and onDraw draws the displayed
 * batch with drawVertices over a glyph atlas shader. renderGeneration lets a resize or a detach
 * throw away renders that are still running.
 */
package top.beldator.musictv.player.visual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import top.beldator.musictv.player.audio.PlaybackSpectrumBus;

public final class AsciiRibbonView extends View {
    /**
     * Each glyph gets a 48x48 pixel square in the atlas, and the atlas is three squares wide.
     */
    private static final int ATLAS_SLOT_SIZE = 48;
    private static final int ATLAS_COLUMNS = 3;
    /**
     * On the pre-Q hardware path, frames are drawn at half resolution and then stretched to the
     * view size.
     */
    private static final float COMPAT_RENDER_SCALE = 0.50f;
    /**
     * About 33,333,333 ns, which caps background renders at 30 per second however often ticks run.
     */
    private static final long PARTICLE_FRAME_NANOS = 1_000_000_000L / 30L;
    /**
     * A spectrum older than 0.75 s counts as absent, and the tick then falls back to the synthetic
     * one.
     */
    private static final long LIVE_SPECTRUM_WINDOW_NANOS = 750_000_000L;

    private final Paint vertexPaint = new Paint();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Written on the UI thread by readSpectrum, setSpectrum or the fallback, and cloned before
     * each render job so the worker never reads it.
     */
    private final float[] spectrum = new float[PlaybackSpectrumBus.BAND_COUNT];
    private final int[] bucketColors = new int[AsciiRibbonField.BUCKET_COUNT];
    private final Bitmap glyphAtlas;
    private final PlaybackSpectrumBus.Snapshot spectrumSnapshot = new PlaybackSpectrumBus.Snapshot();
    /**
     * A single Runnable instance, so removeCallbacks in onDetachedFromWindow can cancel the
     * pending tick.
     */
    private final Runnable particleTicker = this::runParticleTick;

    /**
     * Set to null for good by the first setSpectrum call. From then on only manual values count as
     * live.
     */
    private PlaybackSpectrumBus spectrumSource = PlaybackSpectrumBus.getShared();
    private ExecutorService renderExecutor;
    /**
     * While renderInFlight is true, workerField and workerBatch belong to the worker thread.
     * displayedBatch is read only by onDraw, and finishParticleFrame keeps the two batches as
     * different objects.
     */
    private AsciiRibbonField workerField;
    private GlyphVertexBatch workerBatch;
    private GlyphVertexBatch displayedBatch;
    private Bitmap compatibilityBitmap;
    private Canvas compatibilityCanvas;
    private int ambientColor = Color.rgb(132, 94, 78);
    /**
     * Captured when a job is submitted and compared when the job finishes. Incrementing it makes
     * every posted result from earlier jobs a no-op.
     */
    private int renderGeneration;
    private int targetColumns;
    private int targetRows;
    /**
     * previousFrameNanos times the animation step, and previousParticleFrameNanos throttles
     * renders. A value of 0 means "none yet", so the next tick uses a zero step or renders at
     * once.
     */
    private long previousFrameNanos;
    private long previousParticleFrameNanos;
    private long manualSpectrumTimestampNanos;
    private float cellWidth;
    private float cellHeight;
    private float animationSeconds;
    /**
     * level is kept in 0..1. motion eases toward 1 while playing and toward 0 otherwise, and
     * scales both animation speed and particle motion.
     */
    private float level;
    private float motion;
    private boolean playing;
    private boolean attached;
    /**
     * Keeps at most one tick posted at a time. renderInFlight likewise keeps at most one render
     * job outstanding.
     */
    private boolean particleTickScheduled;
    private boolean renderInFlight;
    private boolean animationEnabled = true;

    public AsciiRibbonView(Context context) {
        this(context, null);
    }

    public AsciiRibbonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AsciiRibbonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        glyphAtlas = createGlyphAtlas();
        // BitmapShader samples the atlas in its own pixel space, so the batch's texture
        // coordinates are atlas pixel positions rather than 0..1 values.
        vertexPaint.setShader(new BitmapShader(glyphAtlas, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        vertexPaint.setFilterBitmap(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        updateBucketColors();
    }

    public void setPlaying(boolean playing) {
        if (this.playing == playing) {
            return;
        }
        this.playing = playing;
        // Starting from at least 0.08 makes movement visible on the first tick, before easing has
        // had time to build.
        if (playing && motion < 0.08f) {
            motion = 0.08f;
        }
        // Clearing both timestamps makes the next tick use a zero time step and render without
        // waiting out the 30 fps throttle.
        previousFrameNanos = 0L;
        previousParticleFrameNanos = 0L;
        scheduleParticleTick(0L);
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        if (this.animationEnabled == animationEnabled) {
            return;
        }
        this.animationEnabled = animationEnabled;
        previousFrameNanos = 0L;
        previousParticleFrameNanos = 0L;
        // When disabled, no new tick is scheduled. A tick that is already posted returns early,
        // and onDraw draws nothing.
        if (animationEnabled) {
            scheduleParticleTick(0L);
        }
    }

    public void setAmbientColor(int color) {
        if (ambientColor == color) {
            return;
        }
        ambientColor = color;
        updateBucketColors();
        // Lets the next tick render right away, so the new bucket colors show without waiting for
        // the throttle.
        previousParticleFrameNanos = 0L;
        scheduleParticleTick(0L);
    }

    /**
     * Switches this view to manual input: values count as live for 750 ms after each call. A null
     * array keeps the previous bands but still updates the level and the timestamp.
     */
    public void setSpectrum(float[] values, float spectrumLevel) {
        spectrumSource = null;
        if (values != null) {
            int copied = Math.min(values.length, spectrum.length);
            System.arraycopy(values, 0, spectrum, 0, copied);
            // A shorter input array leaves its trailing bands at zero rather than at their old
            // values.
            for (int index = copied; index < spectrum.length; index++) {
                spectrum[index] = 0f;
            }
        }
        level = clamp01(spectrumLevel);
        manualSpectrumTimestampNanos = System.nanoTime();
        previousParticleFrameNanos = 0L;
        scheduleParticleTick(0L);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // A fresh field on each attach. The single-thread executor runs jobs in order, so a stale
        // job and a new job never touch the field at the same time.
        workerField = new AsciiRibbonField();
        renderExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread worker = new Thread(runnable, "ascii-ribbon-renderer");
            worker.setDaemon(true);
            return worker;
        });
        previousFrameNanos = 0L;
        previousParticleFrameNanos = 0L;
        scheduleParticleTick(0L);
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        // Any result a running job posts after this point fails the generation check in
        // finishParticleFrame.
        renderGeneration++;
        // A render still running owns workerBatch and cannot be stopped, so the next attach
        // renders into a new batch.
        if (renderInFlight) workerBatch = new GlyphVertexBatch(targetColumns * targetRows, ATLAS_SLOT_SIZE, ATLAS_COLUMNS);
        renderInFlight = false;
        workerField = null;
        particleTickScheduled = false;
        removeCallbacks(particleTicker);
        ExecutorService executor = renderExecutor;
        renderExecutor = null;
        if (executor != null) {
            // A running render ignores the interrupt and runs on. A result it still posts fails
            // the generation check.
            executor.shutdownNow();
        }
        previousFrameNanos = 0L;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width <= 0 || height <= 0) {
            return;
        }

        // For example, if 160 columns come back for a width of 1920, then cellWidth is 12. A
        // height of 1080 then gives 90 rows with cellHeight 12.
        targetColumns = AsciiRibbonField.recommendedColumnCount(width);
        cellWidth = width / (float) targetColumns;
        // Rows are chosen so that cells come out roughly square, with a minimum of 48 rows.
        targetRows = Math.max(48, Math.round(height / cellWidth));
        cellHeight = height / (float) targetRows;
        renderGeneration++;
        renderInFlight = false;
        previousParticleFrameNanos = 0L;
        // The old vertices use the old cell geometry, so nothing is drawn until a frame at the new
        // size arrives.
        displayedBatch = null;
        workerBatch = new GlyphVertexBatch(
                targetColumns * targetRows,
                ATLAS_SLOT_SIZE,
                ATLAS_COLUMNS);

        // Below Q, a half-size offscreen bitmap is kept for onDraw. The previous bitmap is
        // recycled before it is replaced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (compatibilityBitmap != null) {
                compatibilityBitmap.recycle();
            }
            int bitmapWidth = Math.max(1, Math.round(width * COMPAT_RENDER_SCALE));
            int bitmapHeight = Math.max(1, Math.round(height * COMPAT_RENDER_SCALE));
            compatibilityBitmap = Bitmap.createBitmap(
                    bitmapWidth,
                    bitmapHeight,
                    Bitmap.Config.ARGB_8888);
            compatibilityCanvas = new Canvas(compatibilityBitmap);
        }
        scheduleParticleTick(0L);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!animationEnabled || targetColumns == 0) {
            return;
        }
        // The offscreen path is used only when the canvas is hardware accelerated on an API level
        // below Q. Otherwise the batch is drawn straight to the view canvas.
        boolean useOffscreen = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && canvas.isHardwareAccelerated();
        GlyphVertexBatch batch = displayedBatch;
        if (batch == null) {
            return;
        }
        if (useOffscreen) {
            // The bitmap keeps its pixels between frames, so it has to be cleared before each
            // redraw.
            compatibilityCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int offscreenSaveCount = compatibilityCanvas.save();
            compatibilityCanvas.scale(COMPAT_RENDER_SCALE, COMPAT_RENDER_SCALE);
            drawBatch(compatibilityCanvas, batch);
            compatibilityCanvas.restoreToCount(offscreenSaveCount);

            int saveCount = canvas.save();
            // The scale uses the real bitmap size to absorb rounding. For example, a width of 1921
            // gives a 961 px bitmap and a factor of about 1.999, not 2.
            canvas.scale(
                    getWidth() / (float) compatibilityBitmap.getWidth(),
                    getHeight() / (float) compatibilityBitmap.getHeight());
            canvas.drawBitmap(compatibilityBitmap, 0f, 0f, bitmapPaint);
            canvas.restoreToCount(saveCount);
        } else {
            drawBatch(canvas, batch);
        }
    }

    private void runParticleTick() {
        particleTickScheduled = false;
        if (!attached || !animationEnabled || targetColumns == 0 || workerBatch == null) {
            return;
        }

        long now = System.nanoTime();
        // The first tick after a reset gets a zero step. Gaps longer than 100 ms are clamped, so
        // time does not jump after a stall.
        float seconds = previousFrameNanos == 0L
                ? 0f
                : Math.min(0.100f, (now - previousFrameNanos) / 1_000_000_000f);
        previousFrameNanos = now;

        float targetMotion = playing ? 1f : 0f;
        float easing = playing ? 0.18f : 0.07f;
        // Easing example while playing from rest: motion goes to 0.18 after one tick, then to
        // about 0.33.
        motion += (targetMotion - motion) * easing;
        // Time runs at 16% speed when fully still and at full speed when motion is 1.
        animationSeconds += seconds * (0.16f + motion * 0.84f);

        if (!readSpectrum(now)) {
            generateFallbackSpectrum();
        }
        requestParticleFrame(now);

        // Ticks continue while a render is pending, so its finish gets picked up. After stop,
        // motion decays by 7% per tick and falls from 1 below 0.015 after about 58 ticks, roughly
        // 1.9 s.
        if (playing || motion > 0.015f || renderInFlight) {
            scheduleParticleTick(33L);
        }
    }

    private void scheduleParticleTick(long delayMillis) {
        if (!attached || !animationEnabled || particleTickScheduled) {
            return;
        }
        particleTickScheduled = true;
        if (delayMillis == 0L) {
            postOnAnimation(particleTicker);
        } else {
            postDelayed(particleTicker, delayMillis);
        }
    }

    private void requestParticleFrame(long now) {
        ExecutorService executor = renderExecutor;
        AsciiRibbonField field = workerField;
        GlyphVertexBatch batch = workerBatch;
        if (executor == null || field == null || batch == null || renderInFlight) {
            return;
        }
        // Skips the render when less than 1/30 s has passed since the last submitted one. The tick
        // still runs.
        if (previousParticleFrameNanos != 0L
                && now - previousParticleFrameNanos < PARTICLE_FRAME_NANOS) {
            return;
        }

        renderInFlight = true;
        previousParticleFrameNanos = now;
        int generation = renderGeneration;
        int columns = targetColumns;
        int rows = targetRows;
        float width = cellWidth;
        float height = cellHeight;
        // Snapshots every input, so the worker reads only its own copies and later UI-thread
        // changes cannot tear a frame.
        float[] spectrumCopy = spectrum.clone();
        int[] colorCopy = bucketColors.clone();
        float time = animationSeconds;
        float rms = level;
        // Particle motion is scaled from 0.20 at rest up to 1.0 while playing.
        float motionScale = 0.20f + motion * 0.80f;

        try {
            executor.execute(() -> {
                if (field.getColumns() != columns || field.getRows() != rows) {
                    field.resize(columns, rows);
                }
                field.render(time, spectrumCopy, rms, motionScale);
                buildVertexBatch(batch, field, width, height, colorCopy);
                // Hands the filled batch back to the UI thread. Ownership of the batch stays with
                // the worker until this post runs.
                post(() -> finishParticleFrame(generation, batch));
            });
        } catch (RejectedExecutionException ignored) {
            renderInFlight = false;
        }
    }

    private void finishParticleFrame(int generation, GlyphVertexBatch renderedBatch) {
        // A stale result leaves renderInFlight untouched, because a resize or detach already
        // cleared it and it may now belong to a newer job.
        if (generation != renderGeneration) {
            return;
        }
        renderInFlight = false;
        if (!attached) {
            return;
        }

        // The previously displayed batch becomes the next render target. On the first frame there
        // is no previous batch, so a new one is allocated.
        GlyphVertexBatch previous = displayedBatch;
        displayedBatch = renderedBatch;
        workerBatch = previous == null
                ? new GlyphVertexBatch(
                        targetColumns * targetRows,
                        ATLAS_SLOT_SIZE,
                        ATLAS_COLUMNS)
                : previous;
        postInvalidateOnAnimation();
    }

    /**
     * Turns the field's per-bucket character grids into quads, bucket by bucket. Each quad is
     * tinted with its bucket's color and uses the field's per-cell scale and alpha.
     */
    private static void buildVertexBatch(GlyphVertexBatch batch,
                                         AsciiRibbonField field,
                                         float cellWidth,
                                         float cellHeight,
                                         int[] colors) {
        batch.reset();
        int columns = field.getColumns();

        for (int bucket = 0; bucket < AsciiRibbonField.BUCKET_COUNT; bucket++) {
            char[] buffer = field.getBucketCharacters(bucket);
            int bucketOffset = field.getBucketOffset(bucket);
            float widthFactor = AsciiRibbonField.glyphWidthFraction(bucket);
            float heightFactor = AsciiRibbonField.glyphHeightFraction(bucket);

            for (int row = 0; row < field.getRows(); row++) {
                int first = field.getRowFirstColumn(bucket, row);
                int last = field.getRowLastColumn(bucket, row);
                // The field reports an empty row as last < first, so the whole row is skipped.
                if (last < first) {
                    continue;
                }
                final int rowOffset = bucketOffset + row * columns;
                for (int column = first; column <= last; column++) {
                    char character = buffer[rowOffset + column];
                    if (character == ' ') {
                        continue;
                    }

                    // Scale and alpha are indexed by the cell's position across the whole grid,
                    // not by the bucket's own buffer.
                    int globalCell = row * columns + column;
                    float particleScale = field.getCellGlyphScale(globalCell);
                    // The boolean result is ignored: a character missing from the atlas, or a
                    // batch already at capacity, just drops that glyph.
                    batch.add(
                            character,
                            column,
                            row,
                            cellWidth,
                            cellHeight,
                            widthFactor * particleScale,
                            heightFactor * particleScale,
                            colors[bucket],
                            field.getCellAlpha(globalCell));
                }
            }
        }
    }

    private void drawBatch(Canvas canvas, GlyphVertexBatch batch) {
        // drawVertices takes the number of float values (two per vertex), not the number of
        // vertices.
        int vertexValueCount = batch.getVertexValueCount();
        if (vertexValueCount == 0) {
            return;
        }
        canvas.drawVertices(
                Canvas.VertexMode.TRIANGLES,
                vertexValueCount,
                batch.getVertices(),
                0,
                batch.getTextureCoordinates(),
                0,
                batch.getColors(),
                0,
                null,
                0,
                0,
                vertexPaint);
    }

    private boolean readSpectrum(long now) {
        if (spectrumSource != null) {
            spectrumSource.copyLatest(spectrum, spectrumSnapshot);
            // The shared bus is considered live only if it has published at least once and its
            // latest snapshot is at most 750 ms old.
            if (spectrumSnapshot.timestampNanos <= 0L
                    || now - spectrumSnapshot.timestampNanos > LIVE_SPECTRUM_WINDOW_NANOS) {
                return false;
            }
            level = spectrumSnapshot.level;
            return true;
        }
        // In manual mode, level was already set by setSpectrum, so only freshness is checked here.
        return manualSpectrumTimestampNanos > 0L
                && now - manualSpectrumTimestampNanos <= LIVE_SPECTRUM_WINDOW_NANOS;
    }

    private void generateFallbackSpectrum() {
        // Playing gives a target of 0.20. When stopped, activity fades out along with motion.
        float activity = playing ? 0.20f : 0.06f * motion;
        float time = animationSeconds;
        for (int index = 0; index < spectrum.length; index++) {
            // Positions run from 0 for the first band to just under 0.75 for the last, so the last
            // band still gets about a quarter of the first band's strength.
            float position = index / (float) (spectrum.length * 1.35f);
            float lightDecay = 1f - position;
            float wave = 0.5f + 0.5f * (float) Math.sin(time * 2.1f + index * 0.73f);
            float target = activity * lightDecay * (0.42f + wave * 0.58f);
            // Each band moves 8% of the way toward its target per tick. While playing, band 0's
            // target swings between 0.084 and 0.20.
            spectrum[index] += (target - spectrum[index]) * 0.08f;
        }
        level += (activity - level) * 0.08f;
    }

    private Bitmap createGlyphAtlas() {
        // A ceiling division, so a partial last row of slots still gets space.
        int atlasRows = (GlyphVertexBatch.glyphCountInAtlas() + ATLAS_COLUMNS - 1) / ATLAS_COLUMNS;
        Bitmap bitmap = Bitmap.createBitmap(
                ATLAS_SLOT_SIZE * ATLAS_COLUMNS,
                ATLAS_SLOT_SIZE * atlasRows,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(44f);
        paint.setTextScaleX(1.30f);

        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so this offset puts the glyph's vertical center on the middle of its
        // slot.
        float baseline = -(metrics.ascent + metrics.descent) * 0.5f;
        for (int index = 0; index < GlyphVertexBatch.glyphCountInAtlas(); index++) {
            int column = index % ATLAS_COLUMNS;
            int row = index / ATLAS_COLUMNS;
            float x = (column + 0.5f) * ATLAS_SLOT_SIZE;
            float y = (row + 0.5f) * ATLAS_SLOT_SIZE + baseline;
            canvas.drawText(String.valueOf(GlyphVertexBatch.glyphAt(index)), x, y, paint);
        }
        return bitmap;
    }

    private void updateBucketColors() {
        int red = Color.red(ambientColor);
        int green = Color.green(ambientColor);
        int blue = Color.blue(ambientColor);
        // With the default color (132, 94, 78), the dim bucket mixes in 45% white: (132*55 +
        // 255*45)/100 = 187, giving (187, 166, 157). Integer division truncates.
        bucketColors[AsciiRibbonField.BUCKET_DIM] = blend(red, green, blue, 45);
        bucketColors[AsciiRibbonField.BUCKET_MID] = blend(red, green, blue, 72);
        bucketColors[AsciiRibbonField.BUCKET_BRIGHT] = blend(red, green, blue, 92);
    }

    private static int blend(int red, int green, int blue, int whitePercent) {
        int amount = 100 - whitePercent;
        return Color.rgb(
                (red * amount + 255 * whitePercent) / 100,
                (green * amount + 255 * whitePercent) / 100,
                (blue * amount + 255 * whitePercent) / 100);
    }

    private static float clamp01(float value) {
        return value < 0f ? 0f : Math.min(value, 1f);
    }
}
