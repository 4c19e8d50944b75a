/*
 * Hosts the GL particle background and drives it from the main thread. The constructor reads the
 * browse motion and either hides the view (STILL) or creates the renderer. The host calls
 * resumeRendering and pauseRendering, and applyMotion then either pauses the surface and polls the
 * setting, or sizes the buffer, resumes the surface, hands the profile to the GL thread and starts
 * a Choreographer loop. In that loop each display frame re-reads the setting and calls
 * requestRender only when the FrameCadence allows, because the renderer draws only on demand.
 */
package top.beldator.musictv.ui.background;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;

import top.beldator.musictv.settings.AppSettingsPreferences;

/**
 * GLSurfaceView host for the particle ribbon background.  Follows the browse
 * motion setting and the host's resume/pause lifecycle.
 */
public final class FluidBackgroundView extends GLSurfaceView {

    private static final String TAG = "FluidBackground";
    /**
     * While motion is STILL, a change in the setting is noticed within about a quarter second.
     */
    private static final long STILL_MOTION_POLL_MILLIS = 250L;

    private final Handler frameHandler = new Handler(Looper.getMainLooper());
    private final Choreographer.FrameCallback frameCallback = this::onDisplayFrame;
    /**
     * Reposts itself every 250 ms. It stops once the host pauses or the motion leaves STILL, and
     * hands a changed setting to applyMotion instead of reposting.
     */
    private final Runnable stillMotionPoll = new Runnable() {
        @Override
        public void run() {
            if (!hostResumed || activeMotion != AppSettingsPreferences.BrowseMotion.STILL) {
                return;
            }
            AppSettingsPreferences.BrowseMotion motion = currentMotion();
            if (motion != activeMotion) {
                applyMotion(motion);
                return;
            }
            frameHandler.postDelayed(this, STILL_MOTION_POLL_MILLIS);
        }
    };

    private AppSettingsPreferences settingsPreferences;
    private AppSettingsPreferences.BrowseMotion activeMotion;
    private FluidBackgroundRenderer renderer;
    private FluidRendererPlan.FrameCadence frameCadence;
    /**
     * Set only after setRenderer succeeds; cleared for good when the renderer reports itself
     * unavailable.
     */
    private boolean rendererAvailable;
    /**
     * True once setRenderer has run, which may happen only once per GLSurfaceView, hence the early
     * return in initializeRenderer.
     */
    private boolean surfaceInitialized;
    /**
     * Keeps onResume and onPause calls paired.
     */
    private boolean surfaceResumed;
    private boolean hostResumed;
    /**
     * Prevents posting the one-shot Choreographer callback twice.
     */
    private boolean frameCallbackPosted;
    /**
     * Last size passed to setFixedSize; stays 0 until the view has been laid out.
     */
    private int surfaceBufferWidth;
    private int surfaceBufferHeight;

    public FluidBackgroundView(Context context) {
        this(context, null);
    }

    public FluidBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        settingsPreferences = new AppSettingsPreferences(context);
        activeMotion = currentMotion();
        // In STILL no renderer is created here; applyMotion retries when the motion changes.
        if (activeMotion == AppSettingsPreferences.BrowseMotion.STILL) {
            setVisibility(INVISIBLE);
        } else {
            initializeRenderer(context, activeMotion);
        }
    }

    private void initializeRenderer(Context context, AppSettingsPreferences.BrowseMotion motion) {
        if (surfaceInitialized) {
            return;
        }
        if (!supportsGles3(context)) {
            setVisibility(INVISIBLE);
            return;
        }
        try {
            // The client version and config chooser must be set before setRenderer.
            setEGLContextClientVersion(3);
            // RGB888 surface without an alpha, depth or stencil buffer.
            setEGLConfigChooser(8, 8, 8, 0, 0, 0);
            // Asks to keep the EGL context across onPause, so GL resources need not be rebuilt on
            // resume.
            setPreserveEGLContextOnPause(true);
            renderer = new FluidBackgroundRenderer(
                    context.getApplicationContext(),
                    FluidBackgroundPolicy.profileFor(motion),
                    this::handleRendererUnavailable);
            setRenderer(renderer);
            // Must follow setRenderer; frames are drawn only when onDisplayFrame calls
            // requestRender.
            setRenderMode(RENDERMODE_WHEN_DIRTY);
            surfaceInitialized = true;
            rendererAvailable = true;
        } catch (RuntimeException e) {
            Log.w(TAG, "OpenGL background unavailable; using static mint fallback", e);
            setVisibility(INVISIBLE);
        }
    }

    public void resumeRendering() {
        hostResumed = true;
        applyMotion(currentMotion());
    }

    public void pauseRendering() {
        hostResumed = false;
        stopFrameScheduling();
        pauseSurface();
    }

    private AppSettingsPreferences.BrowseMotion currentMotion() {
        return settingsPreferences.getBrowseMotion();
    }

    private void applyMotion(AppSettingsPreferences.BrowseMotion motion) {
        // Cancels pending callbacks first, so a motion change never leaves an old loop or poll
        // running.
        stopFrameScheduling();
        activeMotion = motion;
        if (motion == AppSettingsPreferences.BrowseMotion.STILL) {
            pauseSurface();
            setVisibility(INVISIBLE);
            if (hostResumed) {
                // While the surface is paused, poll the preference for a change
                // away from still motion.
                frameHandler.postDelayed(stillMotionPoll, STILL_MOTION_POLL_MILLIS);
            }
            return;
        }
        if (!surfaceInitialized) {
            // Retry renderer creation when switching away from still motion.
            initializeRenderer(getContext(), motion);
        }
        if (!surfaceInitialized) {
            return;
        }
        FluidBackgroundPolicy.Profile profile = FluidBackgroundPolicy.profileFor(motion);
        // Before layout getWidth() is 0 and the call does nothing; onSizeChanged sets the size
        // later.
        updateSurfaceBufferSize(profile, getWidth(), getHeight());
        setVisibility(rendererAvailable ? VISIBLE : INVISIBLE);
        if (!surfaceResumed) {
            onResume();
            surfaceResumed = true;
        }
        if (rendererAvailable) {
            // A new cadence renders on its first frame, so drawing restarts immediately after a
            // resume or profile change.
            frameCadence = new FluidRendererPlan.FrameCadence(profile.framesPerSecond);
            // Runs on the GL thread, keeping renderer state off the main thread.
            queueEvent(() -> renderer.applyProfile(profile));
            scheduleDisplayFrame();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (surfaceInitialized
                && activeMotion != AppSettingsPreferences.BrowseMotion.STILL) {
            // Cap the surface backbuffer to the profile's target size.
            updateSurfaceBufferSize(FluidBackgroundPolicy.profileFor(activeMotion), width, height);
        }
    }

    private void updateSurfaceBufferSize(
            FluidBackgroundPolicy.Profile profile,
            int viewWidth,
            int viewHeight) {
        // cappedRenderSize throws on non-positive sizes, so unlaid-out views are skipped.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        FluidRendererPlan.RenderSize target = FluidRendererPlan.cappedRenderSize(
                viewWidth, viewHeight,
                profile.surfaceTargetMaxWidth,
                profile.surfaceTargetMaxHeight);
        // Example: a 1920×1080 view under QUALITY scales by 0.5 to 960×540, under REDUCED by 1/3
        // to 640×360; setFixedSize is called only when this changes.
        if (surfaceBufferWidth != target.width || surfaceBufferHeight != target.height) {
            surfaceBufferWidth = target.width;
            surfaceBufferHeight = target.height;
            getHolder().setFixedSize(surfaceBufferWidth, surfaceBufferHeight);
        }
    }

    private void onDisplayFrame(long frameTimeNanos) {
        // Choreographer callbacks fire once, so the flag is cleared before anything can repost.
        frameCallbackPosted = false;
        if (!hostResumed || !surfaceInitialized || !rendererAvailable
                || activeMotion == AppSettingsPreferences.BrowseMotion.STILL) {
            return;
        }
        AppSettingsPreferences.BrowseMotion motion = currentMotion();
        if (motion != activeMotion) {
            applyMotion(motion);
            return;
        }
        FluidRendererPlan.FrameCadence cadence = frameCadence;
        if (cadence != null && cadence.shouldRender(frameTimeNanos)) {
            requestRender();
        }
        // Reposts on every vsync even when skipping. At 60 Hz with a 30 fps cadence (interval
        // 33_333_333, tolerance 1_000_000), the first frame renders, the second holds 16.7M, short
        // of the interval, and the third reaches about 33.3M and renders.
        scheduleDisplayFrame();
    }

    private void scheduleDisplayFrame() {
        if (frameCallbackPosted || !hostResumed || !surfaceInitialized || !rendererAvailable
                || activeMotion == AppSettingsPreferences.BrowseMotion.STILL) {
            return;
        }
        frameCallbackPosted = true;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    private void stopFrameScheduling() {
        // The poll is removed even when no frame callback is pending.
        frameHandler.removeCallbacks(stillMotionPoll);
        if (!frameCallbackPosted) {
            return;
        }
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        frameCallbackPosted = false;
    }

    private void pauseSurface() {
        // onPause is called only after setRenderer, and only once per onResume.
        if (surfaceInitialized && surfaceResumed) {
            onPause();
            surfaceResumed = false;
        }
    }

    private void handleRendererUnavailable() {
        // post applies the change on the view's thread, whatever thread reports the failure.
        post(() -> {
            rendererAvailable = false;
            stopFrameScheduling();
            setVisibility(INVISIBLE);
        });
    }

    private static boolean supportsGles3(Context context) {
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service counts as unsupported, which leaves the view hidden.
        return activityManager != null
                && FluidBackgroundPolicy.supportsGlesVersion(
                activityManager.getDeviceConfigurationInfo().reqGlEsVersion);
    }
}
