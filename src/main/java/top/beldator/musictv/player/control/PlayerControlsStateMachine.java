/*
 * Drives the player controls through HIDDEN, SHOWING, VISIBLE and HIDING. reveal starts a show
 * animation when the controls are hidden or hiding, and it always re-arms a delayed hide whose
 * callback calls hideNow to animate out. Each animation gets a fresh generation number that the
 * driver passes back on completion. finishAnimation ignores any number that is not the latest, so
 * superseded or cancelled animations never move the state. The Android constructors wire a
 * Handler-based scheduler and a view-based driver. dispose stops the timer and invalidates every
 * pending animation.
 */
package top.beldator.musictv.player.control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * State machine for the full-screen player controls. Scheduling and animation are injected through
 * {@link Scheduler} and {@link AnimationDriver}.
 */
public final class PlayerControlsStateMachine {

    public static final long DEFAULT_HIDE_DELAY_MS = 4_500L;
    public static final long DEFAULT_ANIMATION_DURATION_MS = 280L;

    public enum State {
        HIDDEN,
        SHOWING,
        VISIBLE,
        HIDING
    }

    public interface Cancellable {
        void cancel();
    }

    public interface Scheduler {
        Cancellable schedule(Runnable runnable, long delayMillis);
    }

    public interface Completion {
        void onComplete(long animationGeneration);
    }

    public interface AnimationDriver {
        void snapHidden();
        void animateTo(boolean visible, long durationMillis, long animationGeneration,
                       Completion completion);
        void cancel();
    }

    public interface Listener {
        void onStateChanged(State state);
    }

    private final Scheduler scheduler;
    private final AnimationDriver animationDriver;
    private final Listener listener;
    private final long hideDelayMillis;
    private final long animationDurationMillis;

    /**
     * SHOWING and HIDING last only while an animation runs. VISIBLE and HIDDEN are reached only
     * through finishAnimation.
     */
    private State state = State.HIDDEN;
    private Cancellable pendingHide;
    /**
     * Bumped by each startAnimation and by dispose. Only the completion that carries the latest
     * value may change the state.
     */
    private long animationGeneration;
    private boolean disposed;

    public PlayerControlsStateMachine(
            Scheduler scheduler,
            AnimationDriver animationDriver,
            Listener listener,
            long hideDelayMillis,
            long animationDurationMillis) {
        if (scheduler == null || animationDriver == null) {
            throw new IllegalArgumentException("scheduler and animationDriver are required");
        }
        if (hideDelayMillis < 0L || animationDurationMillis < 0L) {
            throw new IllegalArgumentException("durations must not be negative");
        }
        this.scheduler = scheduler;
        this.animationDriver = animationDriver;
        this.listener = listener;
        this.hideDelayMillis = hideDelayMillis;
        this.animationDurationMillis = animationDurationMillis;
        // Forces the view into the hidden pose so it agrees with the initial HIDDEN state.
        animationDriver.snapHidden();
    }

    public PlayerControlsStateMachine(View controlsView, Handler handler) {
        this(controlsView, handler, null);
    }

    public PlayerControlsStateMachine(View controlsView, Handler handler, Listener listener) {
        this(new HandlerScheduler(handler), new ViewAnimationDriver(controlsView), listener,
                DEFAULT_HIDE_DELAY_MS, DEFAULT_ANIMATION_DURATION_MS);
    }

    public State getState() {
        return state;
    }

    public boolean isDisplayed() {
        return state == State.SHOWING || state == State.VISIBLE;
    }

    /** Show controls and start/restart the hide timer. Repeated user input calls never stack animations. */
    public void reveal() {
        if (disposed) {
            return;
        }
        // While SHOWING or VISIBLE no new animation starts and only the timer is restarted, so
        // repeated input does not restart the fade.
        if (state == State.HIDDEN || state == State.HIDING) {
            startAnimation(true);
        }
        scheduleHide();
    }

    /** Treats any user interaction as a reveal. */
    public void onInteraction() {
        reveal();
    }

    /** Down, center, enter and numpad enter keys reveal controls. Returns whether the key should be consumed. */
    public boolean onRevealKey(int keyCode) {
        if (!isRevealKey(keyCode)) {
            return false;
        }
        // The key is consumed only when it brought the controls in from HIDDEN or HIDING. When
        // they are already displayed, the key passes on to other handlers.
        boolean shouldSwallow = !isDisplayed();
        reveal();
        return shouldSwallow;
    }

    /** Reveal controls only when the pointer moved with a positive deltaY. */
    public boolean onPointerMoved(float deltaY) {
        // Zero or negative movement is ignored and reported as not handled.
        if (deltaY <= 0f) {
            return false;
        }
        reveal();
        return true;
    }

    /** Start hiding the controls immediately, cancelling the hide timer. */
    public void hideNow() {
        // A hide that is already running or finished is not restarted.
        if (disposed || state == State.HIDDEN || state == State.HIDING) {
            return;
        }
        cancelPendingHide();
        startAnimation(false);
    }

    /** Cancel pending callbacks and animations. Safe to call more than once. */
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        cancelPendingHide();
        // The bump makes any completion still in flight fail the generation check.
        ++animationGeneration;
        animationDriver.cancel();
    }

    private void startAnimation(boolean show) {
        // The running animation is cancelled first, so its listener suppresses its completion
        // before the new one starts.
        animationDriver.cancel();
        final long generation = ++animationGeneration;
        setState(show ? State.SHOWING : State.HIDING);
        animationDriver.animateTo(show, animationDurationMillis, generation,
                completedGeneration -> finishAnimation(show, completedGeneration));
    }

    private void finishAnimation(boolean show, long completedGeneration) {
        // Example: a show starts with generation 3 and hideNow starts generation 4. A late
        // completion for 3 is then dropped.
        if (disposed || completedGeneration != animationGeneration) {
            return;
        }
        State expected = show ? State.SHOWING : State.HIDING;
        // Only the matching transitional state is finished, so a completion cannot move VISIBLE or
        // HIDDEN anywhere.
        if (state == expected) {
            setState(show ? State.VISIBLE : State.HIDDEN);
        }
    }

    private void scheduleHide() {
        cancelPendingHide();
        pendingHide = scheduler.schedule(() -> {
            // Clearing the field before hideNow means its cancelPendingHide has nothing to remove
            // for a callback that has already run.
            pendingHide = null;
            hideNow();
        }, hideDelayMillis);
    }

    private void cancelPendingHide() {
        if (pendingHide != null) {
            pendingHide.cancel();
            pendingHide = null;
        }
    }

    private void setState(State newState) {
        // Repeated transitions to the same state produce no duplicate listener calls.
        if (state == newState) {
            return;
        }
        state = newState;
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }

    public static boolean isRevealKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    private static final class HandlerScheduler implements Scheduler {
        private final Handler handler;

        private HandlerScheduler(Handler handler) {
            if (handler == null) {
                throw new IllegalArgumentException("handler is required");
            }
            this.handler = handler;
        }

        @Override
        public Cancellable schedule(Runnable runnable, long delayMillis) {
            handler.postDelayed(runnable, delayMillis);
            // Removes this exact runnable, so other callbacks posted to the same handler are
            // unaffected.
            return () -> handler.removeCallbacks(runnable);
        }
    }

    /** Driver that fades and slides the controls view. */
    private static final class ViewAnimationDriver implements AnimationDriver {
        private static final float FALLBACK_HIDDEN_DISTANCE_DP = 96f;

        private final View view;
        private final DecelerateInterpolator interpolator = new DecelerateInterpolator();
        private AnimatorSet animator;

        private ViewAnimationDriver(View view) {
            if (view == null) {
                throw new IllegalArgumentException("controlsView is required");
            }
            this.view = view;
        }

        @Override
        public void snapHidden() {
            cancel();
            view.setAlpha(0f);
            view.setTranslationY(hiddenDistance());
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void animateTo(
                boolean show,
                long durationMillis,
                long animationGeneration,
                Completion completion) {
            if (show) {
                view.setVisibility(View.VISIBLE);
                // A fully transparent view resting at zero offset starts from the hidden offset so it
                // slides in; a view that is still partly shown keeps its position.
                if (view.getAlpha() == 0f && view.getTranslationY() == 0f) {
                    view.setTranslationY(hiddenDistance());
                }
            }

            ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, show ? 1f : 0f);
            ObjectAnimator translation = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                    show ? 0f : hiddenDistance());
            AnimatorSet nextAnimator = new AnimatorSet();
            nextAnimator.playTogether(alpha, translation);
            nextAnimator.setDuration(durationMillis);
            nextAnimator.setInterpolator(interpolator);
            nextAnimator.addListener(
                    new AnimatorListenerAdapter() {
                        // A per-animation flag, because a cancelled AnimatorSet still calls
                        // onAnimationEnd after onAnimationCancel. The flag keeps a cancelled run
                        // from reporting completion.
                        private boolean cancelled;

                        @Override
                        public void onAnimationCancel(Animator cancelledAnimator) {
                            cancelled = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator endedAnimator) {
                            // The field is cleared only if it still points to this animator,
                            // because a newer animation may already have replaced it.
                            if (animator == endedAnimator) {
                                animator = null;
                            }
                            if (cancelled) {
                                return;
                            }
                            // The view becomes INVISIBLE only after a hide finishes uncancelled,
                            // so it stays visible if a reveal interrupts the hide.
                            if (!show) {
                                view.setVisibility(View.INVISIBLE);
                            }
                            completion.onComplete(animationGeneration);
                        }
                    });
            animator = nextAnimator;
            nextAnimator.start();
        }

        @Override
        public void cancel() {
            if (animator != null) {
                AnimatorSet running = animator;
                // The field is cleared before cancelling, so the end callback that runs during
                // cancel finds no match and leaves the field alone.
                animator = null;
                running.cancel();
            }
        }

        private float hiddenDistance() {
            int height = view.getHeight();
            if (height > 0) {
                return height;
            }
            // Used before layout, when the height is still 0. Example: at density 2.0 this gives
            // 192 px.
            return view.getResources().getDisplayMetrics().density * FALLBACK_HIDDEN_DISTANCE_DP;
        }
    }
}
