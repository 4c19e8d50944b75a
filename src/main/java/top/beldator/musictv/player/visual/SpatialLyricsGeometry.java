/*
 * Lays out lyric lines on a tilted pseudo-3D stage. compute turns a line's signed distance from
 * the active line, counted in lines and fractional while scrolling, into a Pose. The Pose holds
 * the line's fade, its anchor point and projection values scaled by viewport height over a 1080 px
 * reference. The populate methods pass four rectangle corners through projectPlanePoint, which
 * brings the left side toward the viewer and sends the right side away, then writes x,y pairs into
 * an 8-float array. interpolateIndex eases scrolling between display indices, blockCenterY stacks
 * variable-height blocks around the active one, and the text helpers split a lyric into its first
 * line and translation.
 */
package top.beldator.musictv.player.visual;

/** Pure helpers for the lightweight 3D-style lyric stage. */
public final class SpatialLyricsGeometry {
    /**
     * Spacing in reference pixels between a line and the next one out, by step from the active
     * line; distances past the table reuse the last value.
     */
    private static final float[] SCREEN_SPACING_PX = new float[] {140f, 136f, 132f};
    private static final float MINIMUM_BLOCK_GAP_PX = 48f;
    /**
     * The anchor sits at 53% of viewport width, so on a 1920 px screen screenX is 1017.6.
     */
    private static final float ACTIVE_CENTER_X = 0.53f;
    private static final float REFERENCE_HEIGHT_PX = 1080f;
    private static final float PERSPECTIVE_DISTANCE_PX = 1350f;
    // Side depth used to tilt the lyric plane away from the viewer.
    private static final float SIDE_DEPTH_PX = 384f;
    private static final float SIDE_DEPTH_REFERENCE_WIDTH_PX = 800f;
    private static final int ACTIVE_OVERLAY_ALPHA = 40;

    /**
     * Every field is overwritten by compute, so one instance can be reused across lines.
     */
    public static final class Pose {
        public float alpha;
        public float screenX;
        public float screenY;
        public float projectionCenterX;
        public float projectionCenterY;
        public float perspectiveDistance;
        public float sideDepth;
        public float sideDepthReferenceWidth;
        /** Horizontal scale applied to plane points before the perspective projection. */
        public float planeXScale;
    }

    private SpatialLyricsGeometry() {}

    /**
     * Lengths scale by viewportHeight/1080. At 1080 height, sideDepth/sideDepthReferenceWidth is
     * 384/800 = 0.48. planeXScale subtracts the lens term (192²/1350² ≈ 0.0202) and corrects for
     * the anchor being off the projection center. With width 1920 and center 960, that adds about
     * 0.0205, giving roughly 1.0003.
     */
    public static void compute(float signedDistance, float viewportWidth, float viewportHeight,
            float screenCenterX, float screenCenterY, float screenFocusY, Pose out) {
        final float heightScale = viewportHeight / REFERENCE_HEIGHT_PX;
        final float distance = Math.abs(signedDistance);
        out.alpha = alphaForDistance(distance);
        out.screenX = viewportWidth * ACTIVE_CENTER_X;
        out.screenY = viewportHeight * screenFocusY
                + signedScreenOffset(signedDistance) * heightScale;
        out.projectionCenterX = screenCenterX;
        out.projectionCenterY = screenCenterY;
        out.perspectiveDistance = PERSPECTIVE_DISTANCE_PX * heightScale;
        out.sideDepth = SIDE_DEPTH_PX * heightScale;
        out.sideDepthReferenceWidth = SIDE_DEPTH_REFERENCE_WIDTH_PX * heightScale;
        final float forwardScale = out.sideDepth / out.sideDepthReferenceWidth;
        final float halfSideDepth = out.sideDepth * 0.5f;
        final float identityLensScale = (halfSideDepth * halfSideDepth)
                / (out.perspectiveDistance * out.perspectiveDistance);
        out.planeXScale = 1f
                - (screenCenterX - out.screenX) * forwardScale / out.perspectiveDistance
                - identityLensScale;
    }

    /**
     * Corners go clockwise from top-left around the rectangle centred on the pose anchor, into
     * out[0..7] as x,y pairs.
     */
    public static void populateProjectedQuad(Pose pose, float width, float height, float[] out) {
        final float left = pose.screenX - width * 0.5f;
        final float top = pose.screenY - height * 0.5f;
        projectPlanePoint(pose, left, top, out, 0);
        projectPlanePoint(pose, left + width, top, out, 2);
        projectPlanePoint(pose, left + width, top + height, out, 4);
        projectPlanePoint(pose, left, top + height, out, 6);
    }

    /**
     * The same corner order, but the rectangle starts at absolute (0,0), so its position relative
     * to pose.screenX sets how far each corner is tilted.
     */
    public static void populateProjectedPlaneQuad(Pose pose, float width, float height,
            float[] out) {
        projectPlanePoint(pose, 0f, 0f, out, 0);
        projectPlanePoint(pose, width, 0f, out, 2);
        projectPlanePoint(pose, width, height, out, 4);
        projectPlanePoint(pose, 0f, height, out, 6);
    }

    public static String primaryText(String text) {
        if (text == null) return "";
        final int newline = text.indexOf('\n');
        return newline < 0 ? text : text.substring(0, newline);
    }

    /**
     * Returns everything after the first newline, with later newlines turned into spaces:
     * "a\nb\nc" gives "b c". It is empty when there is no newline or the newline is the last
     * character.
     */
    public static String translationText(String text) {
        if (text == null) return "";
        final int newline = text.indexOf('\n');
        return newline < 0 || newline == text.length() - 1
                ? ""
                : text.substring(newline + 1).replace('\n', ' ');
    }

    /**
     * Progress is clamped to [0,1] before easing, so the result stays between from and to.
     */
    public static float interpolateIndex(float from, float to, float progress) {
        return from + (to - from)
                * cubicBezierEase(clamp(progress, 0f, 1f));
    }

    /**
     * Bisects 14 times for the curve parameter whose x equals progress, which pins it to within
     * 1/16384. It then returns that parameter's y on a curve with control points (0.16, 1) and
     * (0.3, 1).
     */
    private static float cubicBezierEase(float progress) {
        float lower = 0f;
        float upper = 1f;
        float parameter = progress;
        for (int index = 0; index < 14; index++) {
            parameter = (lower + upper) * 0.5f;
            if (cubicBezier(parameter, 0.16f, 0.3f) < progress) {
                lower = parameter;
            } else {
                upper = parameter;
            }
        }
        return cubicBezier(parameter, 1f, 1f);
    }

    /**
     * One Bernstein coordinate of a cubic running from 0 to 1, with control values y1 and y2.
     */
    private static float cubicBezier(float p, float y1, float y2) {
        final float oneMinus = 1f - p;
        return 3f * oneMinus * oneMinus * p * y1
                + 3f * oneMinus * p * p * y2
                + p * p * p;
    }

    /**
     * Piecewise linear through 1, 0.72, 0.50, 0.30 and 0.12 at distances 0 to 4. For example, 1.5
     * gives 0.61.
     */
    public static float alphaForDistance(float absoluteDistance) {
        if (absoluteDistance <= 0f) return 1f;
        if (absoluteDistance >= 4f) return 0.12f;
        if (absoluteDistance <= 1f) return lerp(1f, 0.72f, absoluteDistance);
        if (absoluteDistance <= 2f) return lerp(0.72f, 0.50f, absoluteDistance - 1f);
        if (absoluteDistance <= 3f) return lerp(0.50f, 0.30f, absoluteDistance - 2f);
        return lerp(0.30f, 0.12f, absoluteDistance - 3f);
    }

    /**
     * Sums whole steps, then adds the fractional remainder at the next step's spacing. For
     * example, 2.5 gives 140+136+0.5·132 = 342, and 5 gives 408+2·132 = 672. copySign restores the
     * direction.
     */
    private static float signedScreenOffset(float signedDistance) {
        final float absoluteDistance = Math.abs(signedDistance);
        float offset = 0f;
        final int fixedSteps = Math.min((int) absoluteDistance, SCREEN_SPACING_PX.length);
        for (int index = 0; index < fixedSteps; index++) {
            offset += SCREEN_SPACING_PX[index];
        }
        if (fixedSteps < SCREEN_SPACING_PX.length) {
            offset += (absoluteDistance - fixedSteps) * SCREEN_SPACING_PX[fixedSteps];
        } else if (absoluteDistance > SCREEN_SPACING_PX.length) {
            offset += (absoluteDistance - SCREEN_SPACING_PX.length)
                    * SCREEN_SPACING_PX[SCREEN_SPACING_PX.length - 1];
        }
        return Math.copySign(offset, signedDistance);
    }

    public static float screenSpacingForStep(int step, float viewportHeight) {
        return SCREEN_SPACING_PX[Math.max(0, Math.min(step, SCREEN_SPACING_PX.length - 1))]
                * viewportHeight / REFERENCE_HEIGHT_PX;
    }

    /**
     * Blends two layouts: one anchored on the block at floor(displayIndex) and one anchored on the
     * block after it. For example, 2.25 lies 25% of the way from the layout anchored at 2 toward
     * the one anchored at 3. Both index and displayIndex are expected to address entries of
     * blockHeights.
     */
    public static float blockCenterY(int index, float displayIndex, float activeCenterY,
            float viewportHeight, float[] blockHeights) {
        final float clampedIndex = clamp(displayIndex, 0f, blockHeights.length - 1f);
        final int anchor = (int) Math.floor(clampedIndex);
        final int neighbor = Math.min(anchor + 1, blockHeights.length - 1);
        final float fromCenter = blockCenterFromAnchor(index, anchor, activeCenterY,
                viewportHeight, blockHeights);
        final float toCenter = blockCenterFromAnchor(index, neighbor, activeCenterY,
                viewportHeight, blockHeights);
        return lerp(fromCenter, toCenter, clampedIndex - anchor);
    }

    /**
     * Gives 40 at distance 0, fading to 0 at distance 1; 0.25 gives 30.
     */
    public static int activeOverlayAlpha(float signedDistance) {
        final float activeness = Math.max(0f, 1f - Math.abs(signedDistance));
        return Math.round(ACTIVE_OVERLAY_ALPHA * activeness);
    }

    /**
     * The anchor block sits at activeCenterY. Each gap is added walking down or subtracted walking
     * up, with step 0 for the gap next to the anchor.
     */
    private static float blockCenterFromAnchor(int index, int anchor, float activeCenterY,
            float viewportHeight, float[] blockHeights) {
        float center = activeCenterY;
        if (index > anchor) {
            for (int next = anchor + 1; next <= index; next++) {
                center += blockSpacing(next - anchor - 1,
                        blockHeights[next - 1], blockHeights[next], viewportHeight);
            }
            return center;
        }
        for (int previous = anchor - 1; previous >= index; previous--) {
            center -= blockSpacing(anchor - previous - 1,
                    blockHeights[previous], blockHeights[previous + 1], viewportHeight);
        }
        return center;
    }

    /**
     * Uses the larger of the step spacing and half the two heights plus a 48 px scaled gap. At
     * 1080 height, heights 100 and 120 give 158, which beats 140.
     */
    private static float blockSpacing(int step, float upperHeight, float lowerHeight,
            float viewportHeight) {
        return Math.max(screenSpacingForStep(step, viewportHeight),
                (upperHeight + lowerHeight) * 0.5f
                        + MINIMUM_BLOCK_GAP_PX * viewportHeight / REFERENCE_HEIGHT_PX);
    }

    /**
     * Points left of the anchor get positive depth and scale up, while points right of it recede.
     * The scale d/(d−z) stays positive only while forwardZ is below perspectiveDistance, which at
     * 1080 height means localX above about −2812 px.
     */
    private static void projectPlanePoint(Pose pose, float x, float y, float[] out, int base) {
        final float localX = x - pose.screenX;
        final float forwardZ =
                -localX * pose.sideDepth / pose.sideDepthReferenceWidth;
        final float perspectiveScale =
                pose.perspectiveDistance / (pose.perspectiveDistance - forwardZ);
        final float transformedX = pose.screenX + localX * pose.planeXScale;
        out[base] = pose.projectionCenterX
                + (transformedX - pose.projectionCenterX) * perspectiveScale;
        out[base + 1] = pose.projectionCenterY
                + (y - pose.projectionCenterY) * perspectiveScale;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float lerp(float start, float end, float p) {
        return start + (end - start) * p;
    }
}
