/*
 * Draws a turntable scene: a shadowed record with grooves and a round artwork label that rotate
 * together, a centre hub and a tonearm that swings onto the record. onSizeChanged derives all
 * geometry from the padded view size and rebuilds the size-dependent shaders, and setArtwork maps
 * the artwork bitmap into the label circle. Each onDraw advances the shared motion model by the
 * time since the previous frame and then reads its angle and tonearm progress. A new frame is
 * requested only while the motion is animating and the view is both attached and host-resumed, and
 * every pause, resume or playing change zeroes previousFrameTime so the next frame starts a fresh
 * time base.
 */
package top.beldator.musictv.player.visual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Self-contained turntable scene. It owns a single frame callback and clears
 * the timestamp whenever playback or host visibility pauses/resumes.
 */
public final class VinylTurntableView extends View {
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint recordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint groovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint artworkPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint labelFallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint armShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint armPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint armHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stylusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF recordBounds = new RectF();
    private final RectF stylusBounds = new RectF();
    private final Matrix artworkMatrix = new Matrix();
    /**
     * Single source of the record angle and tonearm progress; only setPlaying and onDraw drive it.
     */
    @NonNull private final VinylMotion motion = new VinylMotion();
    @Nullable private Bitmap artwork;
    @Nullable private BitmapShader artworkShader;
    private boolean attached;
    private boolean playing;
    private boolean hostResumed = true;
    /**
     * Uptime of the last drawn frame; zero means the next onDraw records a time without advancing
     * the motion.
     */
    private long previousFrameTime;
    /**
     * Display density, used to scale stroke widths and fixed offsets from dp to pixels.
     */
    private float density;
    private float recordCenterX;
    private float recordCenterY;
    private float recordRadius;
    private float artworkRadius;

    public VinylTurntableView(Context context) {
        this(context, null);
    }

    public VinylTurntableView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VinylTurntableView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        configurePaints();
        // The scene is drawn on a hardware layer.
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public void setArtwork(@Nullable Bitmap bitmap) {
        // Passing the same bitmap again skips rebuilding the shader and redrawing.
        if (artwork == bitmap) return;
        artwork = bitmap;
        artworkShader = bitmap == null ? null : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        artworkPaint.setShader(artworkShader);
        updateArtworkMatrix();
        invalidate();
    }

    public void setArtworkDrawable(@Nullable Drawable drawable) {
        if (drawable == null) { setArtwork(null); return; }
        if (drawable instanceof BitmapDrawable) {
            setArtwork(((BitmapDrawable) drawable).getBitmap());
            return;
        }
        // A drawable without a positive intrinsic size is rasterized at 512 pixels on that side.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 512;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 512;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable's own bounds are saved and restored around the temporary draw, so the
        // caller's drawable keeps its layout.
        Rect previous = drawable.getBounds();
        int left = previous.left; int top = previous.top; int right = previous.right; int bottom = previous.bottom;
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(left, top, right, bottom);
        setArtwork(bitmap);
    }

    public void setPlaying(boolean isPlaying) {
        if (playing == isPlaying) return;
        playing = isPlaying;
        motion.setPlaying(isPlaying);
        // Clearing the timestamp makes the first frame after the change start a new time base
        // instead of advancing across the idle gap.
        previousFrameTime = 0L;
        // A frame is requested even when stopping, so the motion can play out and the loop in
        // onDraw ends on its own.
        scheduleFrame();
    }

    public void onHostResume() { hostResumed = true; previousFrameTime = 0L; scheduleFrame(); }
    /**
     * No frame is requested here; the next onDraw does not request another and clears the
     * timestamp again, so the loop stops until resume.
     */
    public void onHostPause() { hostResumed = false; previousFrameTime = 0L; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true; previousFrameTime = 0L; scheduleFrame();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Frames already posted may still arrive, but scheduleFrame will not post more once
        // attached is false.
        attached = false; previousFrameTime = 0L; super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float innerWidth = w - getPaddingLeft() - getPaddingRight();
        float innerHeight = h - getPaddingTop() - getPaddingBottom();
        // The radius is the smaller of 42% of the inner height and 36% of the inner width, never
        // negative; for an unpadded 1000x600 view it is min(252, 360) = 252, with the centre at
        // (440, 330) and a label radius of 163.8.
        recordRadius = Math.max(0f, Math.min(innerHeight * 0.42f, innerWidth * 0.36f));
        recordCenterX = getPaddingLeft() + innerWidth * 0.44f;
        recordCenterY = getPaddingTop() + innerHeight * 0.55f;
        artworkRadius = recordRadius * 0.65f;
        recordBounds.set(recordCenterX - recordRadius, recordCenterY - recordRadius,
                recordCenterX + recordRadius, recordCenterY + recordRadius);
        // The inset leaves the highlight arcs at 92.5% of the record radius.
        recordBounds.inset(recordRadius * 0.075f, recordRadius * 0.075f);
        // The shadow gradient is built at the same centre, offset and 1.14x radius that onDraw
        // uses to draw the shadow circle, so both must change together.
        shadowPaint.setShader(new RadialGradient(recordCenterX, recordCenterY + 12f * density, recordRadius * 1.14f,
                new int[]{0x94000000, 0x5c000000, 0x00000000}, new float[]{0f, 0.78f, 1f}, Shader.TileMode.CLAMP));
        recordPaint.setShader(new RadialGradient(recordCenterX, recordCenterY, recordRadius,
                new int[]{0xff36383c, 0xff17191c, 0xff08090b}, new float[]{0f, 0.68f, 1f}, Shader.TileMode.CLAMP));
        // The label matrix depends on the new centre and label radius, so it is rebuilt on every
        // size change.
        updateArtworkMatrix();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Before the first layout or with no room the radius is zero and nothing is drawn or
        // scheduled.
        if (recordRadius <= 0f) return;
        long now = SystemClock.uptimeMillis();
        // Elapsed milliseconds since the last frame drive the motion, so speed does not depend on
        // frame rate.
        if (previousFrameTime != 0L) motion.advance(now - previousFrameTime);
        previousFrameTime = now;

        canvas.drawCircle(recordCenterX, recordCenterY + 12f * density, recordRadius * 1.14f, shadowPaint);

        // Only the record, grooves and label sit inside the rotation; the hub and tonearm are
        // drawn after restoring so they stay fixed.
        int save = canvas.save();
        canvas.rotate(motion.getAngleDegrees(), recordCenterX, recordCenterY);
        canvas.drawCircle(recordCenterX, recordCenterY, recordRadius, recordPaint);
        drawGrooves(canvas);
        drawArtwork(canvas);
        canvas.restoreToCount(save);
        drawHub(canvas);
        drawTonearm(canvas);

        // While the motion still animates the next frame is queued; otherwise the timestamp is
        // cleared so a later restart does not count the idle time.
        if (motion.isAnimating()) scheduleFrame(); else previousFrameTime = 0L;
    }

    private void configurePaints() {
        groovePaint.setStyle(Paint.Style.STROKE);
        groovePaint.setStrokeWidth(Math.max(0.7f, 0.55f * density));
        groovePaint.setColor(Color.WHITE);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(Math.max(1f, 0.8f * density));
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint.setColor(0x26ffffff);
        labelFallbackPaint.setColor(0xff4a252b);
        hubPaint.setColor(0xffd6d7d8);
        armShadowPaint.setStyle(Paint.Style.STROKE);
        armShadowPaint.setStrokeCap(Paint.Cap.ROUND);
        armShadowPaint.setStrokeWidth(11f * density);
        armShadowPaint.setColor(0x62000000);
        armPaint.setStyle(Paint.Style.STROKE);
        armPaint.setStrokeCap(Paint.Cap.ROUND);
        armPaint.setStrokeWidth(7f * density);
        armPaint.setColor(0xffd4d4d3);
        armHighlightPaint.setStyle(Paint.Style.STROKE);
        armHighlightPaint.setStrokeCap(Paint.Cap.ROUND);
        armHighlightPaint.setStrokeWidth(2f * density);
        armHighlightPaint.setColor(Color.WHITE);
        stylusPaint.setColor(0xff1a1b1d);
    }

    private void drawGrooves(Canvas canvas) {
        for (int i = 0; i < 36; i++) {
            // Ring ratios run from 0.37 to 0.37 + 35 * 0.0172 = 0.972 of the radius; every fifth
            // ring (i = 0, 5, ..., 35, eight rings) is brighter at alpha 46, the rest use 20.
            float ratio = 0.37f + i * 0.0172f;
            groovePaint.setAlpha(i % 5 == 0 ? 46 : 20);
            canvas.drawCircle(recordCenterX, recordCenterY, recordRadius * ratio, groovePaint);
        }
        // Two fixed arcs of highlight sit on the record, and the rotation applied in onDraw turns
        // them with it.
        canvas.drawArc(recordBounds, 198f, 66f, false, highlightPaint);
        canvas.drawArc(recordBounds, 18f, 44f, false, highlightPaint);
    }

    private void drawArtwork(Canvas canvas) {
        // Without artwork a plain coloured label fills the same circle.
        if (artworkShader == null) {
            canvas.drawCircle(recordCenterX, recordCenterY, artworkRadius, labelFallbackPaint);
            return;
        }
        // The shader's local matrix already places the bitmap over the label circle, and it turns
        // with the canvas rotation.
        canvas.drawCircle(recordCenterX, recordCenterY, artworkRadius, artworkPaint);
    }

    private void drawHub(Canvas canvas) {
        float radius = recordRadius * 0.035f;
        canvas.drawCircle(recordCenterX, recordCenterY, radius, hubPaint);
        // The shared groove paint is borrowed for the hub outline; drawGrooves only sets its
        // alpha, so the colour is reset to white afterwards.
        groovePaint.setColor(0x8a000000);
        groovePaint.setAlpha(0x8a);
        groovePaint.setStrokeWidth(Math.max(0.7f, 0.55f * density));
        canvas.drawCircle(recordCenterX, recordCenterY, radius, groovePaint);
        groovePaint.setColor(Color.WHITE);
    }

    private void drawTonearm(Canvas canvas) {
        // The pivot sits above and right of the record centre; the elbow and stylus points are
        // fixed offsets from it before rotation.
        float pivotX = recordCenterX + recordRadius * 0.78f;
        float pivotY = recordCenterY - recordRadius * 0.86f;
        // Swings from -27 degrees (lifted) to 0 degrees (on the record)
        float angle = motion.getTonearmProgress() * 27f - 27f;
        float elbowX = pivotX - recordRadius * 0.10f;
        float elbowY = pivotY + recordRadius * 0.47f;
        float stylusX = pivotX - recordRadius * 0.34f;
        float stylusY = pivotY + recordRadius * 0.82f;

        int save = canvas.save();
        canvas.rotate(angle, pivotX, pivotY);
        // The shadow strokes are the same segments shifted by (4, 6) dp and drawn first, so the
        // arm covers them.
        canvas.drawLine(pivotX + 4f * density, pivotY + 6f * density, elbowX + 4f * density, elbowY + 6f * density, armShadowPaint);
        canvas.drawLine(elbowX + 4f * density, elbowY + 6f * density, stylusX + 4f * density, stylusY + 6f * density, armShadowPaint);
        canvas.drawLine(pivotX, pivotY, elbowX, elbowY, armPaint);
        canvas.drawLine(elbowX, elbowY, stylusX, stylusY, armPaint);
        // The highlight strokes are shifted one pixel's density to the left of the arm lines.
        canvas.drawLine(pivotX - density, pivotY, elbowX - density, elbowY, armHighlightPaint);
        canvas.drawLine(elbowX - density, elbowY, stylusX - density, stylusY, armHighlightPaint);
        // The stylus head is placed inside the rotation so it follows the arm's angle.
        stylusBounds.set(stylusX - 8f * density, stylusY - 3f * density, stylusX + 9f * density, stylusY + 12f * density);
        canvas.drawRoundRect(stylusBounds, 2f * density, 2f * density, stylusPaint);
        canvas.restoreToCount(save);

        // The pivot rings are drawn after restoring, so they do not rotate with the arm.
        canvas.drawCircle(pivotX, pivotY, 17f * density, armShadowPaint);
        canvas.drawCircle(pivotX, pivotY, 13f * density, hubPaint);
        canvas.drawCircle(pivotX, pivotY, 5f * density, stylusPaint);
    }

    private void updateArtworkMatrix() {
        if (artworkShader == null || artwork == null || artworkRadius <= 0f) return;
        float diameter = artworkRadius * 2f;
        // The larger axis scale makes the bitmap cover the label circle; a 400x200 bitmap with a
        // label diameter of 200 gets max(0.5, 1.0) = 1.0, and the middle 200x200 shows.
        float scale = Math.max(diameter / artwork.getWidth(), diameter / artwork.getHeight());
        artworkMatrix.reset();
        artworkMatrix.setScale(scale, scale);
        // The translation puts the scaled bitmap's centre on the record centre, in canvas
        // coordinates before rotation.
        artworkMatrix.postTranslate(recordCenterX - artwork.getWidth() * scale * 0.5f,
                recordCenterY - artwork.getHeight() * scale * 0.5f);
        artworkShader.setLocalMatrix(artworkMatrix);
    }

    private void scheduleFrame() {
        // Frames are only requested when both flags allow it, so each call site just sets its flag
        // and calls here.
        if (attached && hostResumed) postInvalidateOnAnimation();
    }
}
