/*
 * Gives a view a focus effect in two steps: on focus it grows and lifts, and on focus loss it
 * returns to normal size and zero lift. The scale, the lift and the duration all come from
 * resources chosen by a Profile. Both directions go through one animate method, which first
 * cancels whatever animation is running.
 */
package top.beldator.musictv.ui.common;

import android.content.res.Resources;
import android.view.View;

import top.beldator.musictv.R;

/**
 * Scales and lifts a focused view by its profile's resources, and settles it back on focus loss.
 */
public final class FocusAnimationHelper {

    /**
     * Each profile names three resources: the scale in thousandths, the duration in milliseconds
     * and the elevation dimension.
     */
    public enum Profile {
        ROW(R.integer.lx_focus_scale_row_milli, R.integer.lx_motion_focus_row, R.dimen.lx_elevation_focus_row),
        ICON(R.integer.lx_focus_scale_icon_milli, R.integer.lx_motion_focus_icon, R.dimen.lx_elevation_focus_icon);

        final int scaleMilliRes;
        final int durationRes;
        final int elevationRes;

        Profile(int scaleMilliRes, int durationRes, int elevationRes) {
            this.scaleMilliRes = scaleMilliRes;
            this.durationRes = durationRes;
            this.elevationRes = elevationRes;
        }
    }

    private FocusAnimationHelper() {
    }

    /** Animates the view whenever its focus changes. */
    public static void applyFocusAnimation(View view, Profile profile) {
        // setOnFocusChangeListener holds a single listener, so this replaces any focus listener
        // the view already had.
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                animateFocusIn(v, profile);
            } else {
                animateFocusOut(v, profile);
            }
        });
    }

    public static void animateFocusIn(View view, Profile profile) {
        Resources resources = view.getResources();
        // The integer is in thousandths, so a resource value of 1100 gives a scale of 1.1.
        float scale = resources.getInteger(profile.scaleMilliRes) / 1000f;
        animate(view, profile, scale, resources.getDimension(profile.elevationRes));
    }

    public static void animateFocusOut(View view, Profile profile) {
        // Scale 1 and translationZ 0 return the view to its resting state.
        animate(view, profile, 1f, 0f);
    }

    private static void animate(View view, Profile profile, float scale, float elevation) {
        // Cancelling first stops a half-finished animation from the opposite focus change, and the
        // new one starts from the view's current values.
        view.animate().cancel();
        view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .translationZ(elevation)
                .setDuration(view.getResources().getInteger(profile.durationRes))
                .start();
    }
}
