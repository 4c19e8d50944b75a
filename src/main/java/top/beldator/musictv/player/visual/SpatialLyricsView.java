/*
 * Renders timed lyric lines as text blocks on a perspective-warped plane: the displayed line sits
 * at a focus height and its neighbours spread around it. setLyrics copies the lines and rebuilds
 * one LayoutEntry per line, which measures the wrapped primary and translation text and renders it
 * into a bitmap on demand. Only entries near the displayed or target index keep a bitmap.
 * setCurrentIndex either jumps or runs a 450 ms linear animation of the fractional displayedIndex.
 * onDraw reads that index each frame and places nearby lines using SpatialLyricsGeometry poses and
 * a poly-to-poly projection matrix. Transitions run only while the view is attached and the host
 * is resumed, and restart from the stored indices once both are true again.
 */
package top.beldator.musictv.player.visual;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import top.beldator.musictv.player.lyrics.LyricTimeline;

/** Canvas host for perspective-projected, bitmap-cached 3D lyrics. */
public final class SpatialLyricsView extends View {
    /**
     * Number of lines on each side of the center that onDraw visits, and the margin kept around an
     * animated span when deciding which bitmaps survive.
     */
    private static final int CACHE_DISTANCE = 3;
    /**
     * Largest jump, measured from the fractional displayed index, that setCurrentIndex animates;
     * from 5.0 to 9 the distance is 4, so the view snaps instead.
     */
    private static final int MAX_VISIBLE_DISTANCE = 3;
    /**
     * Primary and translation text each wrap to at most two lines; anything beyond is cut and its
     * last line faded.
     */
    private static final int MAX_LAYOUT_LINES = 2;
    /**
     * The text, spacing and fade sizes are pixels for a 1080-pixel-tall view, scaled by
     * height/1080 with a floor of 0.5: a 720 px view gets 36 px text, and a 400 px view hits the
     * floor and gets 27 px.
     */
    private static final float TEXT_SIZE_PX_1080 = 54f;
    private static final float MULTILINE_SPACING_PX_1080 = 8f;
    private static final float TAIL_FADE_PX_1080 = 32f;
    /**
     * Scaled by height/1080 without a floor, so a 720 px root moves the projection center down 48
     * px.
     */
    private static final float PROJECTION_CENTER_Y_OFFSET_PX_1080 = 72f;
    /**
     * Fraction of the view height at which the displayed line is centred, through getHeight() *
     * focusFraction in drawLine.
     */
    private static final float DEFAULT_FOCUS_FRACTION = 0.50f;
    private static final long TRANSITION_DURATION_MS = 450L;

    /**
     * Template paint that linePaint copies, so each LayoutEntry holds its own paint sized for the
     * current height.
     */
    private final TextPaint lyricPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Maps the view rectangle held in sourceQuad onto the quad that SpatialLyricsGeometry derives
     * from pose; all four fields are refilled on every draw.
     */
    private final Matrix projectionMatrix = new Matrix();
    private final SpatialLyricsGeometry.Pose pose = new SpatialLyricsGeometry.Pose();
    private final float[] sourceQuad = new float[8];
    private final float[] projectedQuad = new float[8];
    /**
     * Scratch arrays for getLocationInWindow in updateProjectionCenter.
     */
    private final int[] viewLocation = new int[2];
    private final int[] rootLocation = new int[2];
    private final LinearInterpolator linearInterpolator = new LinearInterpolator();

    private List<LyricTimeline.Line> lyrics = Collections.emptyList();
    /**
     * One entry and one height per lyric, in the same order; both stay empty until onSizeChanged
     * has given a positive layoutWidth.
     */
    private LayoutEntry[] layoutEntries = new LayoutEntry[0];
    private float[] blockHeights = new float[0];
    /**
     * Zero until the first onSizeChanged, so setLyrics before layout builds no entries.
     */
    private int layoutWidth;
    private float focusFraction = DEFAULT_FOCUS_FRACTION;
    /**
     * Fractional line position being shown; -1 means nothing is drawn, and during a transition it
     * lies between the start and target indices.
     */
    private float displayedIndex = -1f;
    /**
     * Index the view is moving to, or -1 when the requested index was out of range.
     */
    private int currentIndex = -1;
    private float projectionCenterX;
    private float projectionCenterY;
    private ValueAnimator transitionAnimator;
    /**
     * Kept in fields so the animator's update listener reads the span of the transition it belongs
     * to.
     */
    private float animationStartIndex;
    private float animationTargetIndex;
    private boolean attached;
    /**
     * Starts true, so a view whose host never reports a pause can animate once it is attached.
     */
    private boolean hostResumed = true;

    public SpatialLyricsView(Context context) {
        this(context, null);
    }

    public SpatialLyricsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpatialLyricsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configurePaints();
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Cancels the animator before swapping lists so no update writes an old position over the
     * reset. A null source becomes an empty list, and both indices return to -1, so nothing shows
     * until setCurrentIndex is called.
     */
    public void setLyrics(List<LyricTimeline.Line> source) {
        cancelTransition();
        recycleCachedBitmaps();
        lyrics = source == null ? Collections.emptyList() : new ArrayList<>(source);
        currentIndex = -1;
        displayedIndex = -1f;
        rebuildLayouts();
        invalidate();
    }

    /**
     * An out-of-range index becomes -1 and clears the display. An unchanged index is ignored
     * unless a transition is running; then the animation restarts from the current position with
     * the full duration. From displayed 4.0, a request for 6 animates, while a request for 8
     * snaps.
     */
    public void setCurrentIndex(int index, boolean animated) {
        final int nextIndex = index >= 0 && index < lyrics.size() ? index : -1;
        if (nextIndex == currentIndex && !isTransitionRunning()) return;
        // Read before cancelling so an interrupted animation continues from the fractional
        // position it had reached.
        final float startIndex = displayedIndex;
        cancelTransition();
        currentIndex = nextIndex;
        if (animated && attached && hostResumed && startIndex >= 0f && nextIndex >= 0
                && Math.abs(nextIndex - startIndex) <= MAX_VISIBLE_DISTANCE) {
            startTransition(startIndex, nextIndex);
        } else {
            // Snap path: with -1, onDraw draws nothing, and prepareBitmaps returns early without
            // touching the cache.
            displayedIndex = nextIndex;
            prepareBitmaps(nextIndex, nextIndex);
            invalidate();
        }
    }

    public void setFocusFraction(float fraction) {
        // Clamped to [0, 1]; for example, 1.3 becomes 1.
        focusFraction = Math.max(0f, Math.min(1f, fraction));
        invalidate();
    }

    public void onHostResume() {
        hostResumed = true;
        resumeTransitionIfNeeded();
    }

    public void onHostPause() {
        // Pausing keeps currentIndex and displayedIndex, so onHostResume can animate the remaining
        // distance.
        hostResumed = false;
        cancelTransition();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        resumeTransitionIfNeeded();
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        cancelTransition();
        super.onDetachedFromWindow();
    }

    /**
     * Layout width is 84% of the content width and at least 1: a 1000 px view with 40 px padding
     * on each side gives 920 × 0.84 = 772.8, rounded to 773. Text size follows the height and
     * wrapping follows this width, so the entries are rebuilt and bitmaps re-cached around both
     * indices.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        final int contentWidth = Math.max(1, width - getPaddingLeft() - getPaddingRight());
        layoutWidth = Math.max(1, Math.round(contentWidth * 0.84f));
        rebuildLayouts();
        prepareBitmaps(displayedIndex, currentIndex);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (layoutEntries.length == 0 || displayedIndex < 0f) return;
        updateProjectionCenter();
        // The pose at relative offset 0 defines the plane; it must feed the matrix before the
        // loop, because drawLine overwrites pose for each line.
        SpatialLyricsGeometry.compute(0f, getWidth(), getHeight(), projectionCenterX,
                projectionCenterY, focusFraction, pose);
        updateProjectionMatrix();

        final int saved = canvas.save();
        canvas.concat(projectionMatrix);
        final int center = Math.round(displayedIndex);
        final int first = Math.max(0, center - CACHE_DISTANCE);
        final int last = Math.min(layoutEntries.length - 1, center + CACHE_DISTANCE);
        // Neighbouring lines are drawn first; the active line is drawn last, on top.
        for (int index = first; index <= last; index++) {
            if (index != center) drawLine(canvas, index);
        }
        if (center >= first && center <= last) drawLine(canvas, center);
        canvas.restoreToCount(saved);
    }

    private void configurePaints() {
        lyricPaint.setColor(Color.WHITE);
        lyricPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        lyricPaint.setLetterSpacing(0.02f);
    }

    /**
     * Old entries are dropped, so their bitmaps are recycled first. Empty primary or translation
     * text becomes null, and an entry with neither takes up one line of height but is never
     * rendered.
     */
    private void rebuildLayouts() {
        recycleCachedBitmaps();
        if (layoutWidth <= 0 || lyrics.isEmpty()) {
            layoutEntries = new LayoutEntry[0];
            blockHeights = new float[0];
            return;
        }

        final LayoutEntry[] nextLayouts = new LayoutEntry[lyrics.size()];
        final float[] nextHeights = new float[lyrics.size()];
        for (int i = 0; i < lyrics.size(); i++) {
            final String raw = lyrics.get(i).text == null ? "" : lyrics.get(i).text;
            // The raw line is split by SpatialLyricsGeometry into a primary part and a translation
            // part.
            String primary = SpatialLyricsGeometry.primaryText(raw);
            String translation = SpatialLyricsGeometry.translationText(raw);
            if (primary.length() == 0) primary = null;
            if (translation.length() == 0) translation = null;
            nextLayouts[i] = new LayoutEntry(primary, translation, linePaint());
            nextHeights[i] = nextLayouts[i].blockHeight;
        }
        layoutEntries = nextLayouts;
        blockHeights = nextHeights;
    }

    private TextPaint linePaint() {
        final TextPaint paint = new TextPaint(lyricPaint);
        // Text size is 54 px scaled by height/1080 with a floor of 0.5, the same scale the spacing
        // and fade use.
        paint.setTextSize(Math.max(0.5f, getHeight() / 1080f) * TEXT_SIZE_PX_1080);
        return paint;
    }

    /**
     * Keeps bitmaps from floor(min) − 3 to ceil(max) + 3, clamped to the list, and recycles all
     * others. Animating from 4.4 to 7 keeps entries 1 through 10. A negative index returns before
     * the cache is touched.
     */
    private void prepareBitmaps(float firstAnimationIndex, float targetAnimationIndex) {
        if (layoutEntries.length == 0 || firstAnimationIndex < 0f || targetAnimationIndex < 0f) return;
        final int first = (int) Math.floor(Math.min(firstAnimationIndex, targetAnimationIndex)) - CACHE_DISTANCE;
        final int safeFirst = Math.max(0, first);
        final int safeLast = Math.min(layoutEntries.length - 1,
                (int) Math.ceil(Math.max(firstAnimationIndex, targetAnimationIndex)) + CACHE_DISTANCE);
        for (int i = 0; i < layoutEntries.length; i++) {
            final LayoutEntry entry = layoutEntries[i];
            if (i >= safeFirst && i <= safeLast) entry.ensureBitmap();
            else entry.recycleBitmap();
        }
    }

    private StaticLayout createTextLayout(String text, TextPaint paint, int maxLines, float spacing) {
        // The Builder path is used on API 23 and up and caps the layout at maxLines with balanced
        // breaking. The older constructor path applies no line limit. Spacing is added between
        // lines with a multiplier of 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return StaticLayout.Builder.obtain(text, 0, text.length(), paint, layoutWidth)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setIncludePad(false)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                    .setLineSpacing(spacing, 1f)
                    .setMaxLines(maxLines)
                    .build();
        }
        return new StaticLayout(text, paint, layoutWidth, Layout.Alignment.ALIGN_CENTER,
                1f, spacing, false);
    }

    private Bitmap renderEntry(LayoutEntry entry) {
        // Bitmap size comes straight from the measured block, so an entry with no text would have
        // a 1 px width; ensureBitmap never calls this for such entries.
        final Bitmap bitmap = Bitmap.createBitmap(entry.blockWidth, entry.blockHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        if (entry.primaryLayout == null) {
            // A single-line primary has no StaticLayout; it is drawn centred within the block,
            // with its baseline at −ascent so the glyph tops start at y = 0.
            if (entry.primaryText != null) {
                canvas.drawText(entry.primaryText,
                        (entry.blockWidth - entry.primaryNaturalWidth) * 0.5f,
                        -entry.metrics.ascent,
                        entry.paint);
            }
        } else {
            entry.primaryLayout.draw(canvas);
            // Only the last kept line of a truncated block is faded, ending at the line's right
            // edge clamped to the block width.
            if (entry.primaryTruncated) {
                final int last = entry.primaryLineCount - 1;
                applyTailFade(canvas, Math.min(entry.blockWidth, entry.primaryLayout.getLineRight(last)),
                        entry.primaryLayout.getLineTop(last), entry.primaryLayout.getLineBottom(last));
            }
        }
        if (entry.translationLayout != null) {
            canvas.save();
            // The translation is drawn below the primary, shifted down by translationTop; save and
            // restore undo the shift.
            canvas.translate(0f, entry.translationTop);
            entry.translationLayout.draw(canvas);
            if (entry.translationTruncated) {
                final int last = entry.translationLineCount - 1;
                applyTailFade(canvas, Math.min(entry.blockWidth, entry.translationLayout.getLineRight(last)),
                        entry.translationLayout.getLineTop(last), entry.translationLayout.getLineBottom(last));
            }
            canvas.restore();
        }
        return bitmap;
    }

    private void applyTailFade(Canvas canvas, float lineRight, float lineTop, float lineBottom) {
        // Fade width is 32 px scaled by height, capped at lineRight so it never starts left of x =
        // 0. At height 1080, a line ending at 500 fades from 468 to 500.
        final float fadeWidth = Math.min(lineRight,
                Math.max(0.5f, getHeight() / 1080f) * TAIL_FADE_PX_1080);
        final Paint fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fadePaint.setShader(new LinearGradient(lineRight - fadeWidth, 0f, lineRight, 0f,
                0xFFFFFFFF, 0x00000000, Shader.TileMode.CLAMP));
        // DST_IN keeps the existing pixels and multiplies their alpha by the gradient, so the text
        // goes from fully kept to transparent toward the line's right edge.
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(lineRight - fadeWidth, lineTop, lineRight, lineBottom, fadePaint);
        fadePaint.setXfermode(null);
    }

    private void drawLine(Canvas canvas, int index) {
        final LayoutEntry entry = layoutEntries[index];
        final float relative = index - displayedIndex;
        final Bitmap bitmap = entry.bitmap;
        if (bitmap == null || bitmap.isRecycled()) return;
        SpatialLyricsGeometry.compute(relative, getWidth(), getHeight(), projectionCenterX,
                projectionCenterY, focusFraction, pose);
        // The screenY from compute is replaced by blockCenterY, which works from the real block
        // heights and is anchored at the focus height.
        pose.screenY = SpatialLyricsGeometry.blockCenterY(index, displayedIndex,
                getHeight() * focusFraction, getHeight(), blockHeights);
        // The pose alpha in 0–1 becomes a paint alpha in 0–255, and the overlay alpha for the
        // second pass comes from the same relative offset.
        drawPlaneLine(canvas, bitmap, Math.round(pose.alpha * 255f),
                SpatialLyricsGeometry.activeOverlayAlpha(relative));
    }

    private void drawPlaneLine(Canvas canvas, Bitmap bitmap, int alpha, int glowAlpha) {
        bitmapPaint.setAlpha(alpha);
        // The bitmap is centred on the pose point. When glowAlpha is positive the same bitmap is
        // drawn again on top, so the line reads stronger.
        final float left = pose.screenX - bitmap.getWidth() * 0.5f;
        final float top = pose.screenY - bitmap.getHeight() * 0.5f;
        canvas.drawBitmap(bitmap, left, top, bitmapPaint);
        if (glowAlpha > 0) {
            bitmapPaint.setAlpha(glowAlpha);
            canvas.drawBitmap(bitmap, left, top, bitmapPaint);
        }
    }

    /**
     * Corners go top-left, top-right, bottom-right, bottom-left, so populateProjectedPlaneQuad
     * must list its points in the same order. Four point pairs let setPolyToPoly build a full
     * perspective matrix. onDraw concatenates this matrix, so lines drawn in flat view coordinates
     * appear on the warped plane.
     */
    private void updateProjectionMatrix() {
        final float width = getWidth();
        final float height = getHeight();
        sourceQuad[0] = 0f; sourceQuad[1] = 0f;
        sourceQuad[2] = width; sourceQuad[3] = 0f;
        sourceQuad[4] = width; sourceQuad[5] = height;
        sourceQuad[6] = 0f; sourceQuad[7] = height;
        SpatialLyricsGeometry.populateProjectedPlaneQuad(pose, width, height, projectedQuad);
        projectionMatrix.reset();
        projectionMatrix.setPolyToPoly(sourceQuad, 0, projectedQuad, 0, 4);
    }

    private void updateProjectionCenter() {
        final View root = getRootView();
        if (root == null) {
            // Falls back to this panel's right edge, slightly below its vertical center.
            projectionCenterX = getWidth();
            projectionCenterY = getHeight() * 0.5f +
                    getHeight() * PROJECTION_CENTER_Y_OFFSET_PX_1080 / 1080f;
            return;
        }
        getLocationInWindow(viewLocation);
        root.getLocationInWindow(rootLocation);
        // The projection center sits at the root's right edge, slightly below its
        // vertical center, expressed in this view's coordinates.
        projectionCenterX = rootLocation[0] + root.getWidth() - viewLocation[0];
        projectionCenterY = rootLocation[1] + root.getHeight() * 0.5f +
                root.getHeight() * PROJECTION_CENTER_Y_OFFSET_PX_1080 / 1080f - viewLocation[1];
    }

    private void startTransition(float start, float target) {
        // Bitmaps for the whole span plus margins are prepared before the first frame, so no line
        // in range lacks a bitmap while moving.
        prepareBitmaps(start, target);
        animationStartIndex = start;
        animationTargetIndex = target;
        transitionAnimator = ValueAnimator.ofFloat(0f, 1f);
        transitionAnimator.setDuration(TRANSITION_DURATION_MS);
        transitionAnimator.setInterpolator(linearInterpolator);
        // With a linear interpolator the animated fraction equals the share of elapsed time;
        // interpolateIndex turns it into the fractional index for the frame.
        transitionAnimator.addUpdateListener(animation -> {
            displayedIndex = SpatialLyricsGeometry.interpolateIndex(animationStartIndex,
                    animationTargetIndex, animation.getAnimatedFraction());
            invalidate();
        });
        transitionAnimator.start();
    }

    /**
     * Resumes only when attached, resumed and holding a valid target. With nothing shown yet it
     * snaps to the target. Otherwise it animates any gap larger than 0.001, however large, since
     * no MAX_VISIBLE_DISTANCE check is made here.
     */
    private void resumeTransitionIfNeeded() {
        if (!attached || !hostResumed || currentIndex < 0) return;
        if (displayedIndex < 0f) {
            displayedIndex = currentIndex;
            prepareBitmaps(displayedIndex, displayedIndex);
            invalidate();
        } else if (Math.abs(displayedIndex - currentIndex) > 0.001f) {
            startTransition(displayedIndex, currentIndex);
        }
    }

    private boolean isTransitionRunning() {
        return transitionAnimator != null && transitionAnimator.isRunning();
    }

    private void cancelTransition() {
        // The field is cleared before cancelling. displayedIndex keeps its last animated value,
        // which the next transition starts from.
        final ValueAnimator animator = transitionAnimator;
        transitionAnimator = null;
        if (animator != null) animator.cancel();
    }

    private void recycleCachedBitmaps() {
        for (LayoutEntry entry : layoutEntries) {
            if (entry != null) entry.recycleBitmap();
        }
    }

    /**
     * Measured geometry of one lyric: primary text with the translation stacked below it from
     * translationTop, inside a block of blockWidth × blockHeight. It owns at most one bitmap,
     * created by ensureBitmap and released by recycleBitmap.
     */
    private final class LayoutEntry {
        final String primaryText;
        final String translationText;
        final TextPaint paint;
        final Paint.FontMetricsInt metrics;
        final StaticLayout primaryLayout;
        final StaticLayout translationLayout;
        final int primaryLineCount;
        final int translationLineCount;
        final int primaryHeight;
        final int translationTop;
        final int blockWidth;
        final int blockHeight;
        final float primaryNaturalWidth;
        final boolean primaryTruncated;
        final boolean translationTruncated;
        Bitmap bitmap;

        LayoutEntry(String primaryText, String translationText, TextPaint paint) {
            this.primaryText = primaryText;
            this.translationText = translationText;
            this.paint = paint;
            metrics = paint.getFontMetricsInt();
            // One line's height is descent − ascent, at least 1.
            final int oneLineHeight = Math.max(1, metrics.descent - metrics.ascent);
            // An entry with no text is one line high and 1 px wide, so it still takes space in
            // blockHeights.
            if (primaryText == null && translationText == null) {
                primaryLayout = null;
                translationLayout = null;
                primaryLineCount = 1;
                translationLineCount = 0;
                primaryHeight = oneLineHeight;
                translationTop = oneLineHeight;
                blockWidth = 1;
                blockHeight = oneLineHeight;
                primaryNaturalWidth = 0f;
                primaryTruncated = false;
                translationTruncated = false;
                return;
            }

            // Gap between wrapped lines and between primary and translation: 8 px at height 1080,
            // never below 4 px.
            final float spacing = Math.max(0.5f, SpatialLyricsView.this.getHeight() / 1080f)
                    * MULTILINE_SPACING_PX_1080;
            final float primaryWidth = primaryText == null ? 0f : paint.measureText(primaryText);
            primaryNaturalWidth = primaryWidth;
            StaticLayout measuredPrimary = null;
            int measuredPrimaryLines = 0;
            int measuredPrimaryHeight = 0;
            boolean measuredPrimaryTruncated = false;
            if (primaryText != null) {
                // Primary text that fits the width gets no StaticLayout and is drawn with drawText
                // at one line's height.
                if (primaryWidth <= layoutWidth) {
                    measuredPrimaryLines = 1;
                    measuredPrimaryHeight = oneLineHeight;
                } else {
                    measuredPrimary = createTextLayout(primaryText, paint, MAX_LAYOUT_LINES, spacing);
                    measuredPrimaryLines = Math.max(1, Math.min(MAX_LAYOUT_LINES, measuredPrimary.getLineCount()));
                    measuredPrimaryHeight = Math.max(1, measuredPrimary.getLineBottom(measuredPrimaryLines - 1));
                    // Counted as truncated if its natural width exceeds two full lines, the layout
                    // made more lines than are kept, the last kept line ends before the text does,
                    // or that line is wider than the layout. For example, a width of 1700 with
                    // layoutWidth 773 exceeds 1546.
                    measuredPrimaryTruncated = primaryWidth > layoutWidth * MAX_LAYOUT_LINES ||
                            measuredPrimary.getLineCount() > measuredPrimaryLines ||
                            measuredPrimary.getLineEnd(measuredPrimaryLines - 1) < primaryText.length() ||
                            measuredPrimary.getLineWidth(measuredPrimaryLines - 1) > layoutWidth;
                }
            }
            primaryLayout = measuredPrimary;
            primaryLineCount = measuredPrimaryLines;
            primaryHeight = measuredPrimaryHeight;
            primaryTruncated = measuredPrimaryTruncated;

            if (translationText == null) {
                translationLayout = null;
                translationLineCount = 0;
                translationTop = primaryHeight;
                blockHeight = primaryHeight;
                translationTruncated = false;
            } else {
                final StaticLayout measuredTranslation = createTextLayout(translationText, paint,
                        MAX_LAYOUT_LINES, spacing);
                translationLayout = measuredTranslation;
                translationLineCount = Math.max(1,
                        Math.min(MAX_LAYOUT_LINES, measuredTranslation.getLineCount()));
                // The translation starts below the primary plus one rounded gap. For example, 63 +
                // 8 = 71. A translation with no primary starts at 0, because primaryHeight is 0.
                translationTop = primaryHeight +
                        (primaryText == null ? 0 : Math.round(spacing));
                blockHeight = translationTop +
                        Math.max(1, measuredTranslation.getLineBottom(translationLineCount - 1));
                translationTruncated = paint.measureText(translationText) > layoutWidth * MAX_LAYOUT_LINES ||
                        measuredTranslation.getLineCount() > translationLineCount ||
                        measuredTranslation.getLineEnd(translationLineCount - 1) < translationText.length() ||
                        measuredTranslation.getLineWidth(translationLineCount - 1) > layoutWidth;
            }
            // Only a single-line primary with no translation uses its own natural width; any block
            // with a StaticLayout spans the full layout width.
            blockWidth = primaryLayout == null && translationLayout == null
                    ? Math.max(1, (int) Math.ceil(primaryWidth))
                    : layoutWidth;
        }

        void ensureBitmap() {
            // Entries without text never get a bitmap, and drawLine skips them.
            if (primaryText == null && translationText == null) return;
            if (bitmap == null || bitmap.isRecycled()) bitmap = renderEntry(this);
        }

        void recycleBitmap() {
            // The reference is dropped even when the bitmap was already recycled, so ensureBitmap
            // renders a fresh one next time.
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            bitmap = null;
        }
    }
}
