/*
 * Drives a GPU fluid background on a GLSurfaceView: each frame advances a fixed-step clock, runs
 * zero or more simulation steps, then composites carrier and deposit textures to the screen. A
 * simulation step may update velocity through a divergence pass, iterated pressure passes and a
 * projection pass; it then runs the carrier pass, moves particles by transform feedback, splats
 * them additively into a byte target, and folds that splat into the deposit history. Textures and
 * particle buffers come in pairs, read through one index and written through the other of a
 * ping-pong state that is swapped after each pass. GL resources are built on the second draw after
 * surface creation. A runtime or I/O failure deletes them and reports unavailability once.
 */
package top.beldator.musictv.ui.background;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import top.beldator.musictv.R;

/**
 * Renders the simulated carrier, deposited paint, and final composite into the GLSurfaceView
 * default framebuffer. Profile-scoped resources are recreated when the profile changes, and
 * context-scoped resources are recreated for a fresh EGL context. A failure releases the GL
 * resources of the current context and invokes the unavailable callback once.
 */
final class FluidBackgroundRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "FluidBackground";

    /**
     * Opaque clear color shown before initialization, after a failure, and under every frame; each
     * channel is a byte value scaled to the 0..1 range, e.g. 241/255 is about 0.945.
     */
    private static final float FALLBACK_RED = 241F / 255F;
    private static final float FALLBACK_GREEN = 249F / 255F;
    private static final float FALLBACK_BLUE = 244F / 255F;

    /**
     * Clip-space corners in triangle-strip order: vertices (0,1,2) and (1,2,3) form two triangles
     * that cover the whole viewport, drawn as 4 vertices by drawFullscreen through attribute 0
     * with two floats per vertex.
     */
    private static final float[] FULLSCREEN_QUAD = new float[] {
            -1F, -1F,
            +1F, -1F,
            -1F, +1F,
            +1F, +1F
    };

    /**
     * The name at index i must sit at attribute location i, because createParticleProgram checks
     * exactly that and the particle VAOs feed vec4 attribute i from byte offset i * 16.
     */
    private static final String[] PARTICLE_ATTRIBUTES = new String[] {
            "a_position_velocity",
            "a_material",
            "a_identity"
    };

    /**
     * Captured in this order with interleaved transform feedback, so the output buffer has the
     * same layout that the particle VAOs read back as attributes 0, 1 and 2.
     */
    private static final String[] PARTICLE_VARYINGS = new String[] {
            "v_position_velocity",
            "v_material",
            "v_identity"
    };

    /**
     * Sized internal format, upload format and component type for each kind of render-target
     * texture; the half-float ones depend on one of the color-buffer extensions checked in
     * verifyCapabilities, and RGBA_BYTE is only used for the transient splat target.
     */
    private static final TargetFormat RGBA_HALF = new TargetFormat(
            GLES30.GL_RGBA16F, GLES30.GL_RGBA, GLES30.GL_HALF_FLOAT);
    private static final TargetFormat RG_HALF = new TargetFormat(
            GLES30.GL_RG16F, GLES30.GL_RG, GLES30.GL_HALF_FLOAT);
    private static final TargetFormat RED_HALF = new TargetFormat(
            GLES30.GL_R16F, GLES30.GL_RED, GLES30.GL_HALF_FLOAT);
    private static final TargetFormat RGBA_BYTE = new TargetFormat(
            GLES30.GL_RGBA8, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE);

    private final Context context;
    private final Runnable unavailableCallback;
    /**
     * Index pairs for the ping-pong resources below: each pass samples the target at readIndex,
     * renders into the target at writeIndex, and then calls swap.
     */
    private final FluidPingPongState velocityState = new FluidPingPongState();
    private final FluidPingPongState pressureState = new FluidPingPongState();
    private final FluidPingPongState carrierState = new FluidPingPongState();
    private final FluidPingPongState depositState = new FluidPingPongState();
    private final FluidPingPongState particleState = new FluidPingPongState();
    /**
     * Velocity, pressure, carrier and deposit history each have two targets; divergence and the
     * transient splat are fully rewritten on every use and need only one.
     */
    private final RenderTarget[] velocityTargets = RenderTarget.createPair();
    private final RenderTarget[] pressureTargets = RenderTarget.createPair();
    private final RenderTarget divergenceTarget = new RenderTarget();
    private final RenderTarget[] carrierTargets = RenderTarget.createPair();
    private final RenderTarget transientDepositTarget = new RenderTarget();
    private final RenderTarget[] depositTargets = RenderTarget.createPair();
    /**
     * Two particle buffers, each with a VAO that reads it and a transform-feedback object bound to
     * it, so one buffer can be read while the other is written.
     */
    private final int[] particleBuffers = new int[2];
    private final int[] particleVaos = new int[2];
    private final int[] particleTransformFeedbacks = new int[2];

    /**
     * Profile-dependent state; applyProfile replaces the clock and the cadence together whenever
     * the profile instance changes.
     */
    private FluidBackgroundPolicy.Profile profile;
    private FluidSimulationClock simulationClock;
    private FluidRendererPlan.FlowCadence flowCadence;
    /**
     * Chosen per context by selectSimulationTargetFormats; invalidateContextResources resets both
     * to RGBA_HALF.
     */
    private TargetFormat velocityTargetFormat = RGBA_HALF;
    private TargetFormat scalarTargetFormat = RGBA_HALF;

    /**
     * One program per pass; all are null until initializeContextResources runs and again after the
     * context is invalidated.
     */
    private ShaderProgram velocityProgram;
    private ShaderProgram divergenceProgram;
    private ShaderProgram pressureProgram;
    private ShaderProgram projectionProgram;
    private ShaderProgram carrierProgram;
    private ShaderProgram particleUpdateProgram;
    private ShaderProgram particleSplatProgram;
    private ShaderProgram depositProgram;
    private ShaderProgram sceneProgram;

    /**
     * Last size from onSurfaceChanged, used for the default-framebuffer viewport and the scene's
     * resolution uniform.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private int fullscreenVao;
    private int fullscreenBuffer;

    /**
     * surfaceReady needs a non-zero size; resourcesReady is set only after a full initialization;
     * initializationPending asks the next draws to build resources; fallbackFramePresented makes
     * the first draw after surface creation show only the fallback color; unavailableSignaled is
     * latched by fail and never cleared.
     */
    private boolean surfaceReady;
    private boolean resourcesReady;
    private boolean initializationPending;
    private boolean fallbackFramePresented;
    private boolean unavailableSignaled;

    /**
     * Creates no GL objects; the clock and cadence come from the initial profile, and everything
     * GL-related is built later during drawing by initializeContextResources.
     */
    FluidBackgroundRenderer(
            Context context,
            FluidBackgroundPolicy.Profile profile,
            Runnable unavailableCallback
    ) {
        this.context = context;
        this.profile = profile;
        this.unavailableCallback = unavailableCallback;
        this.simulationClock = new FluidSimulationClock(
                profile.simulationStepNanos,
                profile.maxSimulationStepsPerFrame);
        this.flowCadence = new FluidRendererPlan.FlowCadence(profile.flowStepDivisor);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Runs for each new EGL context, so handles from an earlier context are dropped without
        // being deleted, since they do not name objects in the new context; the simulation clock's
        // wall-time reference restarts at the current elapsed realtime.
        setFallbackClearColor();
        invalidateContextResources();
        simulationClock.resetWallTime(SystemClock.elapsedRealtimeNanos());
        // After a failure unavailableSignaled stays set, so a new context never retries
        // initialization.
        initializationPending = !unavailableSignaled;
        fallbackFramePresented = false;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        // A zero width or height leaves surfaceReady false, and onDrawFrame then only clears to
        // the fallback color.
        surfaceReady = width > 0 && height > 0;
        GLES30.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // The default framebuffer and full viewport are restored before clearing because a failed
        // frame or an earlier offscreen pass may have left another framebuffer and a smaller
        // viewport bound; this fallback clear is what shows whenever the paths below return early.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glViewport(0, 0, surfaceWidth, surfaceHeight);
        setFallbackClearColor();
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        if (unavailableSignaled) {
            return;
        }
        // Initialization spans two draws: the first only shows the cleared fallback color, the
        // next builds everything, and a failure there goes through fail so later draws only clear.
        if (initializationPending) {
            if (!fallbackFramePresented) {
                // Present the neutral fallback frame once before compiling GL programs,
                // allocating FBOs, or querying extensions.
                fallbackFramePresented = true;
                return;
            }
            try {
                initializeContextResources();
                initializationPending = false;
            } catch (RuntimeException | IOException exception) {
                fail("High-fidelity fluid renderer unavailable", exception);
                return;
            }
        }
        // Also returns for a zero-size surface and for every frame after fail, which clears
        // resourcesReady.
        if (!resourcesReady || !surfaceReady) {
            return;
        }

        try {
            long frameNanos = SystemClock.elapsedRealtimeNanos();
            // The clock is fed SystemClock.elapsedRealtimeNanos, which keeps counting through deep
            // sleep.
            int stepCount = simulationClock.advance(frameNanos);
            double currentSimulationTime = simulationClock.simulationTimeSeconds();
            double stepSeconds = simulationClock.stepSeconds();
            for (int i = 0; i < stepCount; ++i) {
                // Each step gets its own time: the last gets the clock's current simulation time
                // and each earlier one is one step length before it. Example: 3 steps of 0.02 s at
                // time 10.00 run at 9.96, 9.98 and 10.00.
                double stepTime = currentSimulationTime - (stepCount - i - 1) * stepSeconds;
                runSimulationStep(stepTime);
            }
            // The scene is drawn even when stepCount is 0, recompositing the current read targets;
            // checkGlError then turns a pending error from the whole frame into a failure.
            renderSurface();
            checkGlError("frame rendering");
        } catch (RuntimeException exception) {
            fail("Fluid rendering failed", exception);
        }
    }

    /**
     * Restarts the wall-time reference and the flow cadence without touching any simulation
     * texture.
     */
    void resetWallClock() {
        simulationClock.resetWallTime(SystemClock.elapsedRealtimeNanos());
        flowCadence.reset();
    }

    /**
     * Issues GL calls, so it must run where this renderer's context is current. The same instance
     * only resets timing; a different one replaces clock and cadence and, if resources exist,
     * rebuilds every size- and count-dependent object while keeping programs, geometry and chosen
     * formats. Before initialization or after a failure only the stored profile changes, and a
     * later initialization uses it.
     */
    void applyProfile(FluidBackgroundPolicy.Profile nextProfile) {
        if (nextProfile == null) {
            throw new IllegalArgumentException("Profile is required");
        }
        if (profile == nextProfile) {
            resetWallClock();
            return;
        }
        profile = nextProfile;
        simulationClock = new FluidSimulationClock(
                profile.simulationStepNanos,
                profile.maxSimulationStepsPerFrame);
        flowCadence = new FluidRendererPlan.FlowCadence(profile.flowStepDivisor);
        if (!resourcesReady || unavailableSignaled) {
            return;
        }
        try {
            // Old targets and particle buffers are deleted first, then recreated at the new
            // profile's carrier, deposit and particle sizes and cleared before the carrier is
            // seeded.
            deleteProfileResources();
            createSimulationTargets();
            createParticleResources();
            clearSimulationState();
            // Reseed carrier history so the next frame does not composite a cleared carrier.
            seedCarrierTargets();
            resetWallClock();
            checkGlError("profile reconfiguration");
        } catch (RuntimeException exception) {
            fail("Unable to reconfigure fluid renderer", exception);
        }
    }

    /**
     * Order matters: formats are chosen before targets are sized, programs and geometry exist
     * before seedCarrierTargets draws with carrierProgram, and resourcesReady is set only after
     * every step succeeds, so an exception leaves it false and fail deletes whatever was created.
     */
    private void initializeContextResources() throws IOException {
        verifyCapabilities();
        selectSimulationTargetFormats();
        createPrograms();
        createFullscreenGeometry();
        createSimulationTargets();
        createParticleResources();
        clearSimulationState();
        seedCarrierTargets();
        resourcesReady = true;
        checkGlError("resource initialization");
    }

    /**
     * Throws IllegalStateException at the first unmet requirement, which the caller treats like
     * any other initialization failure; the three-texture-unit check matches the deposit pass,
     * which binds units 0, 1 and 2.
     */
    private void verifyCapabilities() {
        int[] value = new int[1];
        GLES30.glGetIntegerv(GLES30.GL_MAJOR_VERSION, value, 0);
        if (value[0] < 3) {
            throw new IllegalStateException("OpenGL ES 3.0 is required");
        }
        int[] range = new int[2];
        int[] precision = new int[1];
        GLES30.glGetShaderPrecisionFormat(
                GLES30.GL_FRAGMENT_SHADER,
                GLES30.GL_HIGH_FLOAT,
                range,
                0,
                precision,
                0);
        // A precision of 0 means high-precision floats are not supported in fragment shaders.
        if (precision[0] <= 0) {
            throw new IllegalStateException("High precision fragment arithmetic is required");
        }
        String extensions = GLES30.glGetString(GLES30.GL_EXTENSIONS);
        // Either extension makes half-float textures color-renderable, which every RGBA_HALF,
        // RG_HALF and RED_HALF target needs.
        if (!hasExtension(extensions, "GL_EXT_color_buffer_half_float")
                && !hasExtension(extensions, "GL_EXT_color_buffer_float")) {
            throw new IllegalStateException("Renderable half-float textures are required");
        }
        GLES30.glGetIntegerv(GLES30.GL_MAX_DRAW_BUFFERS, value, 0);
        if (value[0] < 1) {
            throw new IllegalStateException("A draw buffer is required");
        }
        GLES30.glGetIntegerv(GLES30.GL_MAX_TRANSFORM_FEEDBACK_INTERLEAVED_COMPONENTS, value, 0);
        // All particle varyings are captured interleaved into one buffer, so the per-particle
        // float count must fit in a single interleaved capture.
        if (value[0] < FluidRendererPlan.PARTICLE_FLOAT_COUNT) {
            throw new IllegalStateException("Transform-feedback particle ABI is unsupported");
        }
        GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_IMAGE_UNITS, value, 0);
        if (value[0] < 3) {
            throw new IllegalStateException("Three texture units are required");
        }
    }

    /**
     * Matches whole names in the space-separated extension string, so a name that is only a prefix
     * of another does not match; a null string counts as no extensions.
     */
    private static boolean hasExtension(String extensions, String name) {
        if (extensions == null) {
            return false;
        }
        for (String extension : extensions.split(" ")) {
            if (name.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Probes each narrow half-float format on this context and lets FluidRendererPlan decide
     * whether velocity and the scalar targets may use them; otherwise they stay on RGBA_HALF.
     */
    private void selectSimulationTargetFormats() {
        boolean twoChannelSupported = probeTargetFormat(RG_HALF);
        boolean oneChannelSupported = probeTargetFormat(RED_HALF);
        FluidRendererPlan.SimulationFormatPlan formatPlan =
                FluidRendererPlan.simulationFormatPlan(
                        twoChannelSupported, oneChannelSupported);
        // narrowVelocity selects the two-channel format for velocity, narrowScalar the one-channel
        // format for pressure and divergence.
        velocityTargetFormat = formatPlan.narrowVelocity ? RG_HALF : RGBA_HALF;
        scalarTargetFormat = formatPlan.narrowScalar ? RED_HALF : RGBA_HALF;
    }

    /**
     * Tries to allocate, attach and clear a 4x4 target; any RuntimeException, including an
     * incomplete framebuffer or a GL error, means the format is unsupported. The finally block
     * deletes the probe, unbinds it and drains errors so a failed probe is not reported by a later
     * checkGlError.
     */
    private static boolean probeTargetFormat(TargetFormat format) {
        RenderTarget probe = new RenderTarget();
        try {
            createTarget(probe, 4, 4, format);
            clearTarget(probe);
            checkGlError("render-target format probe");
            return true;
        } catch (RuntimeException unsupported) {
            return false;
        } finally {
            deleteTarget(probe);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            drainGlErrors();
        }
    }

    /**
     * Every fullscreen pass shares one vertex shader. The particle update program captures
     * PARTICLE_VARYINGS and requires all three particle attributes; the splat program captures
     * nothing and checks only the first two. Each program resolves its listed uniforms here, so a
     * missing uniform fails during initialization rather than mid-frame.
     */
    private void createPrograms() throws IOException {
        String fullscreenVertex = readRawResource(R.raw.fluid_background_vertex);
        velocityProgram = createFullscreenProgram(
                fullscreenVertex,
                R.raw.fluid_background_update_fragment,
                "u_velocity",
                "u_carrier",
                "u_texel",
                "u_delta_time",
                "u_motion");
        divergenceProgram = createFullscreenProgram(
                fullscreenVertex,
                R.raw.fluid_divergence_fragment,
                "u_velocity",
                "u_texel");
        pressureProgram = createFullscreenProgram(
                fullscreenVertex,
                R.raw.fluid_pressure_fragment,
                "u_pressure",
                "u_divergence",
                "u_texel");
        projectionProgram = createFullscreenProgram(
                fullscreenVertex,
                R.raw.fluid_projection_fragment,
                "u_velocity",
                "u_pressure",
                "u_texel");
        carrierProgram = createFullscreenProgram(
                fullscreenVertex,
                R.raw.fluid_carrier_fragment,
                "u_carrier",
                "u_velocity",
                "u_texel",
                "u_delta_time",
                "u_motion",
                "u_reset");
        particleUpdateProgram = createParticleProgram(
                readRawResource(R.raw.fluid_particle_update_vertex),
                readRawResource(R.raw.fluid_particle_discard_fragment),
                PARTICLE_VARYINGS,
                3,
                "u_velocity",
                "u_velocity_texel",
                "u_delta_time",
                "u_motion");
        particleSplatProgram = createParticleProgram(
                readRawResource(R.raw.fluid_particle_splat_vertex),
                readRawResource(R.raw.fluid_particle_splat_fragment),
                null,
                2,
                "u_deposit_resolution");
        depositProgram = createFullscreenProgram(
                fullscreenVertex,
                R.raw.fluid_deposit_resolve_fragment,
                "u_transient",
                "u_history",
                "u_velocity",
                "u_velocity_texel",
                "u_delta_time");
        sceneProgram = createFullscreenProgram(
                fullscreenVertex,
                R.raw.fluid_scene_fragment,
                "u_carrier",
                "u_deposit",
                "u_surface_resolution",
                "u_carrier_texel",
                "u_deposit_texel");
    }

    /**
     * drawFullscreen feeds only attribute 0 from the fullscreen VAO, so a_position must be bound
     * there; otherwise the program is deleted before throwing.
     */
    private ShaderProgram createFullscreenProgram(
            String vertexSource,
            int fragmentResource,
            String... uniforms
    ) throws IOException {
        ShaderProgram program = createProgram(
                vertexSource,
                readRawResource(fragmentResource),
                null,
                uniforms);
        if (GLES30.glGetAttribLocation(program.id, "a_position") != 0) {
            GLES30.glDeleteProgram(program.id);
            throw new IllegalStateException("Fullscreen attribute must use location zero");
        }
        return program;
    }

    /**
     * Requires PARTICLE_ATTRIBUTES[i] at location i for the first requiredAttributes names,
     * matching the particle VAO layout, and deletes the program otherwise.
     */
    private ShaderProgram createParticleProgram(
            String vertexSource,
            String fragmentSource,
            String[] feedbackVaryings,
            int requiredAttributes,
            String... uniforms
    ) {
        ShaderProgram program = createProgram(
                vertexSource,
                fragmentSource,
                feedbackVaryings,
                uniforms);
        for (int i = 0; i < requiredAttributes; ++i) {
            if (GLES30.glGetAttribLocation(program.id, PARTICLE_ATTRIBUTES[i]) != i) {
                GLES30.glDeleteProgram(program.id);
                throw new IllegalStateException("Particle attribute ABI is incomplete");
            }
        }
        return program;
    }

    /**
     * Each failure path deletes every shader or program it created. Transform-feedback varyings
     * are declared before linking because the capture layout is fixed at link time. Shaders are
     * deleted right after linking, since GL keeps attached shaders alive until their program is
     * deleted; the ShaderProgram constructor then resolves uniforms and deletes the program if one
     * is missing.
     */
    private static ShaderProgram createProgram(
            String vertexSource,
            String fragmentSource,
            String[] feedbackVaryings,
            String... uniforms
    ) {
        int vertex = compileShader(GLES30.GL_VERTEX_SHADER, vertexSource);
        int fragment;
        try {
            fragment = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource);
        } catch (RuntimeException exception) {
            GLES30.glDeleteShader(vertex);
            throw exception;
        }
        int program = GLES30.glCreateProgram();
        if (program == 0) {
            GLES30.glDeleteShader(vertex);
            GLES30.glDeleteShader(fragment);
            throw new IllegalStateException("Unable to create fluid shader program");
        }
        GLES30.glAttachShader(program, vertex);
        GLES30.glAttachShader(program, fragment);
        if (feedbackVaryings != null) {
            GLES30.glTransformFeedbackVaryings(
                    program,
                    feedbackVaryings,
                    GLES30.GL_INTERLEAVED_ATTRIBS);
        }
        GLES30.glLinkProgram(program);
        int[] linked = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linked, 0);
        GLES30.glDeleteShader(vertex);
        GLES30.glDeleteShader(fragment);
        if (linked[0] == 0) {
            String log = GLES30.glGetProgramInfoLog(program);
            GLES30.glDeleteProgram(program);
            throw new IllegalStateException("Unable to link fluid shader: " + log);
        }
        return new ShaderProgram(program, uniforms);
    }

    /**
     * Returns a compiled shader handle, or deletes the shader and throws with its compile log.
     */
    private static int compileShader(int type, String source) {
        int shader = GLES30.glCreateShader(type);
        if (shader == 0) {
            throw new IllegalStateException("Unable to create fluid shader");
        }
        GLES30.glShaderSource(shader, source);
        GLES30.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES30.glGetShaderInfoLog(shader);
            GLES30.glDeleteShader(shader);
            throw new IllegalStateException("Unable to compile fluid shader: " + log);
        }
        return shader;
    }

    /**
     * Uploads FULLSCREEN_QUAD from a direct native-order buffer, as glBufferData requires, into a
     * static buffer and records attribute 0 as two floats per vertex in the VAO; both handles are
     * checked before any upload.
     */
    private void createFullscreenGeometry() {
        int[] handles = new int[1];
        GLES30.glGenVertexArrays(1, handles, 0);
        fullscreenVao = handles[0];
        GLES30.glGenBuffers(1, handles, 0);
        fullscreenBuffer = handles[0];
        if (fullscreenVao == 0 || fullscreenBuffer == 0) {
            throw new IllegalStateException("Unable to allocate fullscreen geometry");
        }
        FloatBuffer vertices = ByteBuffer.allocateDirect(FULLSCREEN_QUAD.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(FULLSCREEN_QUAD).position(0);
        GLES30.glBindVertexArray(fullscreenVao);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, fullscreenBuffer);
        GLES30.glBufferData(
                GLES30.GL_ARRAY_BUFFER,
                FULLSCREEN_QUAD.length * Float.BYTES,
                vertices,
                GLES30.GL_STATIC_DRAW);
        GLES30.glEnableVertexAttribArray(0);
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glBindVertexArray(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Velocity, pressure, divergence and carrier share the carrier resolution, so setCarrierTexel
     * fits all of them, while the transient splat and deposit history share the deposit
     * resolution. Carrier and deposit history always use RGBA_HALF; velocity and the scalar
     * targets use the probed formats.
     */
    private void createSimulationTargets() {
        createTargetPair(
                velocityTargets,
                profile.carrierWidth,
                profile.carrierHeight,
                velocityTargetFormat);
        createTargetPair(
                pressureTargets,
                profile.carrierWidth,
                profile.carrierHeight,
                scalarTargetFormat);
        createTarget(
                divergenceTarget,
                profile.carrierWidth,
                profile.carrierHeight,
                scalarTargetFormat);
        createTargetPair(
                carrierTargets,
                profile.carrierWidth,
                profile.carrierHeight,
                RGBA_HALF);
        createTarget(transientDepositTarget, profile.depositWidth, profile.depositHeight, RGBA_BYTE);
        createTargetPair(
                depositTargets,
                profile.depositWidth,
                profile.depositHeight,
                RGBA_HALF);
    }

    private void createTargetPair(RenderTarget[] pair, int width, int height, TargetFormat format) {
        for (RenderTarget target : pair) {
            createTarget(target, width, height, format);
        }
    }

    /**
     * Handles and size are stored before the failure check, so deleteTarget can still free a
     * partly created target. Errors are drained first so checkGlError reports only this
     * allocation. Linear filtering with edge clamping keeps sampling from wrapping across borders.
     * The texture is left unbound but the framebuffer stays bound.
     */
    private static void createTarget(
            RenderTarget target,
            int width,
            int height,
            TargetFormat format
    ) {
        int[] handles = new int[1];
        GLES30.glGenTextures(1, handles, 0);
        target.texture = handles[0];
        GLES30.glGenFramebuffers(1, handles, 0);
        target.framebuffer = handles[0];
        target.width = width;
        target.height = height;
        if (target.texture == 0 || target.framebuffer == 0) {
            throw new IllegalStateException("Unable to allocate fluid render target");
        }

        drainGlErrors();
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, target.texture);
        GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MIN_FILTER,
                GLES30.GL_LINEAR);
        GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MAG_FILTER,
                GLES30.GL_LINEAR);
        GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_WRAP_S,
                GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_WRAP_T,
                GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexImage2D(
                GLES30.GL_TEXTURE_2D,
                0,
                format.internalFormat,
                width,
                height,
                0,
                format.baseFormat,
                format.type,
                null);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, target.framebuffer);
        GLES30.glFramebufferTexture2D(
                GLES30.GL_FRAMEBUFFER,
                GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D,
                target.texture,
                0);
        int status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
        if (status != GLES30.GL_FRAMEBUFFER_COMPLETE) {
            // The raw status is put in the message in hex so the exact incompleteness reason is
            // logged by fail.
            throw new IllegalStateException(
                    "Fluid framebuffer is incomplete: 0x" + Integer.toHexString(status));
        }
        checkGlError("render-target allocation");
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
    }

    private void createParticleResources() {
        // Both buffers receive the same initial particles, profile.particleCount *
        // PARTICLE_STRIDE_BYTES bytes each. Each VAO reads its own buffer as consecutive vec4
        // attributes at 16-byte offsets within one stride, e.g. attribute 2 at byte 32, and each
        // transform-feedback object has the buffer of the same index at binding 0.
        float[] seed = FluidRendererPlan.createInitialParticles(profile.particleCount);
        FloatBuffer seedBuffer = ByteBuffer.allocateDirect(seed.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        seedBuffer.put(seed).position(0);
        int bytes = profile.particleCount * FluidRendererPlan.PARTICLE_STRIDE_BYTES;
        GLES30.glGenBuffers(2, particleBuffers, 0);
        GLES30.glGenVertexArrays(2, particleVaos, 0);
        GLES30.glGenTransformFeedbacks(2, particleTransformFeedbacks, 0);
        for (int i = 0; i < 2; ++i) {
            if (particleBuffers[i] == 0
                    || particleVaos[i] == 0
                    || particleTransformFeedbacks[i] == 0) {
                throw new IllegalStateException("Unable to allocate particle resources");
            }
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, particleBuffers[i]);
            // Rewinds the shared seed buffer so the second upload starts at the first float again.
            seedBuffer.position(0);
            GLES30.glBufferData(
                    GLES30.GL_ARRAY_BUFFER,
                    bytes,
                    seedBuffer,
                    GLES30.GL_DYNAMIC_COPY);
            GLES30.glBindVertexArray(particleVaos[i]);
            for (int attribute = 0; attribute < FluidRendererPlan.PARTICLE_VEC4_COUNT; ++attribute) {
                GLES30.glEnableVertexAttribArray(attribute);
                GLES30.glVertexAttribPointer(
                        attribute,
                        4,
                        GLES30.GL_FLOAT,
                        false,
                        FluidRendererPlan.PARTICLE_STRIDE_BYTES,
                        attribute * 16);
            }
            GLES30.glBindTransformFeedback(
                    GLES30.GL_TRANSFORM_FEEDBACK,
                    particleTransformFeedbacks[i]);
            GLES30.glBindBufferBase(
                    GLES30.GL_TRANSFORM_FEEDBACK_BUFFER,
                    0,
                    particleBuffers[i]);
        }
        GLES30.glBindTransformFeedback(GLES30.GL_TRANSFORM_FEEDBACK, 0);
        GLES30.glBindVertexArray(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glBindBuffer(GLES30.GL_TRANSFORM_FEEDBACK_BUFFER, 0);
    }

    /**
     * Clears every target to transparent black and resets all ping-pong indices and the cadence,
     * so velocity, pressure and paint start at zero; clearTarget leaves a black clear color, hence
     * the fallback color is restored.
     */
    private void clearSimulationState() {
        clearTargets(velocityTargets);
        clearTargets(pressureTargets);
        clearTarget(divergenceTarget);
        clearTargets(carrierTargets);
        clearTarget(transientDepositTarget);
        clearTargets(depositTargets);
        velocityState.reset();
        pressureState.reset();
        carrierState.reset();
        depositState.reset();
        particleState.reset();
        flowCadence.reset();
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        setFallbackClearColor();
    }

    /**
     * Writes both carrier targets with u_reset at 1 and zero delta time, each pass sampling the
     * other carrier target so no texture is read while it is being rendered into. Example: target
     * 0 is written from target 1, then target 1 from the freshly written target 0. The motion
     * phase uses the clock's current simulation time.
     */
    private void seedCarrierTargets() {
        double initialTime = simulationClock.simulationTimeSeconds();
        for (int i = 0; i < carrierTargets.length; ++i) {
            RenderTarget target = carrierTargets[i];
            beginFullscreenPass(carrierProgram, target);
            bindTexture(0, carrierTargets[1 - i].texture,
                    carrierProgram.uniform("u_carrier"));
            bindTexture(1, velocityTargets[0].texture,
                    carrierProgram.uniform("u_velocity"));
            setCarrierTexel(carrierProgram.uniform("u_texel"));
            GLES30.glUniform1f(carrierProgram.uniform("u_delta_time"), 0F);
            setMotion(carrierProgram.uniform("u_motion"), initialTime);
            GLES30.glUniform1f(carrierProgram.uniform("u_reset"), 1F);
            drawFullscreen();
        }
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        setFallbackClearColor();
    }

    private static void clearTargets(RenderTarget[] targets) {
        for (RenderTarget target : targets) {
            clearTarget(target);
        }
    }

    /**
     * Leaves the target's framebuffer and viewport bound and the clear color set to black.
     */
    private static void clearTarget(RenderTarget target) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, target.framebuffer);
        GLES30.glViewport(0, 0, target.width, target.height);
        GLES30.glClearColor(0F, 0F, 0F, 0F);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Flow steps run only when the cadence allows, while carrier, particles and deposit advance on
     * every step from the velocity read target.
     */
    private void runSimulationStep(double simulationSeconds) {
        if (flowCadence.shouldRunFlowStep()) {
            runFlowStep(simulationSeconds);
        }
        runCarrierPass(simulationSeconds);
        runParticleUpdatePass(simulationSeconds);
        runParticleSplatPass();
        runDepositPass();
    }

    /**
     * Velocity is updated, its divergence measured, pressure iterated profile.pressureIterations
     * times starting from the pressure left by the last flow step, and then used to correct
     * velocity; with zero iterations the projection uses that leftover pressure unchanged.
     */
    private void runFlowStep(double simulationSeconds) {
        runVelocityPass(simulationSeconds);
        runDivergencePass();
        for (int i = 0; i < profile.pressureIterations; ++i) {
            runPressurePass();
        }
        runProjectionPass();
    }

    /**
     * Samples velocity and carrier and writes velocity through the write index; its time step is
     * flowStepSeconds rather than the per-step value, since this pass runs only on flow steps.
     */
    private void runVelocityPass(double simulationSeconds) {
        RenderTarget target = velocityTargets[velocityState.writeIndex()];
        beginFullscreenPass(velocityProgram, target);
        bindTexture(0, velocityTargets[velocityState.readIndex()].texture,
                velocityProgram.uniform("u_velocity"));
        bindTexture(1, carrierTargets[carrierState.readIndex()].texture,
                velocityProgram.uniform("u_carrier"));
        setCarrierTexel(velocityProgram.uniform("u_texel"));
        GLES30.glUniform1f(
                velocityProgram.uniform("u_delta_time"),
                profile.flowStepSeconds());
        setMotion(velocityProgram.uniform("u_motion"), simulationSeconds);
        drawFullscreen();
        velocityState.swap();
    }

    /**
     * Single target, rewritten here and read only by the pressure passes of the same flow step.
     */
    private void runDivergencePass() {
        beginFullscreenPass(divergenceProgram, divergenceTarget);
        bindTexture(0, velocityTargets[velocityState.readIndex()].texture,
                divergenceProgram.uniform("u_velocity"));
        setCarrierTexel(divergenceProgram.uniform("u_texel"));
        drawFullscreen();
    }

    /**
     * Each iteration reads the last pressure and the fixed divergence, writes the other pressure
     * target and swaps.
     */
    private void runPressurePass() {
        RenderTarget target = pressureTargets[pressureState.writeIndex()];
        beginFullscreenPass(pressureProgram, target);
        bindTexture(0, pressureTargets[pressureState.readIndex()].texture,
                pressureProgram.uniform("u_pressure"));
        bindTexture(1, divergenceTarget.texture,
                pressureProgram.uniform("u_divergence"));
        setCarrierTexel(pressureProgram.uniform("u_texel"));
        drawFullscreen();
        pressureState.swap();
    }

    /**
     * Samples velocity and pressure through their read indices, writes velocity through the write
     * index and swaps, so this is the second velocity swap of a flow step.
     */
    private void runProjectionPass() {
        RenderTarget target = velocityTargets[velocityState.writeIndex()];
        beginFullscreenPass(projectionProgram, target);
        bindTexture(0, velocityTargets[velocityState.readIndex()].texture,
                projectionProgram.uniform("u_velocity"));
        bindTexture(1, pressureTargets[pressureState.readIndex()].texture,
                projectionProgram.uniform("u_pressure"));
        setCarrierTexel(projectionProgram.uniform("u_texel"));
        drawFullscreen();
        velocityState.swap();
    }

    /**
     * Same program as seedCarrierTargets but with u_reset at 0, the per-step delta time and this
     * step's motion phase.
     */
    private void runCarrierPass(double simulationSeconds) {
        RenderTarget target = carrierTargets[carrierState.writeIndex()];
        beginFullscreenPass(carrierProgram, target);
        bindTexture(0, carrierTargets[carrierState.readIndex()].texture,
                carrierProgram.uniform("u_carrier"));
        bindTexture(1, velocityTargets[velocityState.readIndex()].texture,
                carrierProgram.uniform("u_velocity"));
        setCarrierTexel(carrierProgram.uniform("u_texel"));
        GLES30.glUniform1f(
                carrierProgram.uniform("u_delta_time"),
                profile.simulationStepSeconds());
        setMotion(carrierProgram.uniform("u_motion"), simulationSeconds);
        GLES30.glUniform1f(carrierProgram.uniform("u_reset"), 0F);
        drawFullscreen();
        carrierState.swap();
    }

    /**
     * Runs the update shader over every particle as points with rasterization disabled, so no
     * fragments are produced; the VAO at the read index supplies input and the outputs are
     * captured into the write-index buffer through its transform-feedback object, which is unbound
     * before swapping.
     */
    private void runParticleUpdatePass(double simulationSeconds) {
        GLES30.glUseProgram(particleUpdateProgram.id);
        bindTexture(0, velocityTargets[velocityState.readIndex()].texture,
                particleUpdateProgram.uniform("u_velocity"));
        setCarrierTexel(particleUpdateProgram.uniform("u_velocity_texel"));
        GLES30.glUniform1f(
                particleUpdateProgram.uniform("u_delta_time"),
                profile.simulationStepSeconds());
        setMotion(particleUpdateProgram.uniform("u_motion"), simulationSeconds);
        GLES30.glBindVertexArray(particleVaos[particleState.readIndex()]);
        GLES30.glBindTransformFeedback(
                GLES30.GL_TRANSFORM_FEEDBACK,
                particleTransformFeedbacks[particleState.writeIndex()]);
        GLES30.glEnable(GLES30.GL_RASTERIZER_DISCARD);
        GLES30.glBeginTransformFeedback(GLES30.GL_POINTS);
        GLES30.glDrawArrays(GLES30.GL_POINTS, 0, profile.particleCount);
        GLES30.glEndTransformFeedback();
        GLES30.glDisable(GLES30.GL_RASTERIZER_DISCARD);
        GLES30.glBindTransformFeedback(GLES30.GL_TRANSFORM_FEEDBACK, 0);
        GLES30.glBindVertexArray(0);
        particleState.swap();
    }

    /**
     * Rebuilds the transient target every step: it is cleared, then every particle is drawn as a
     * point with ONE, ONE additive blending so overlapping splats sum; the target is RGBA8, so the
     * sums are clamped to 1.
     */
    private void runParticleSplatPass() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, transientDepositTarget.framebuffer);
        GLES30.glViewport(
                0,
                0,
                transientDepositTarget.width,
                transientDepositTarget.height);
        GLES30.glClearColor(0F, 0F, 0F, 0F);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glUseProgram(particleSplatProgram.id);
        GLES30.glUniform2f(
                particleSplatProgram.uniform("u_deposit_resolution"),
                profile.depositWidth,
                profile.depositHeight);
        GLES30.glBindVertexArray(particleVaos[particleState.readIndex()]);
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendEquation(GLES30.GL_FUNC_ADD);
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE);
        GLES30.glDrawArrays(GLES30.GL_POINTS, 0, profile.particleCount);
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glBindVertexArray(0);
    }

    /**
     * Combines this step's splats, the deposit history and the current velocity into the other
     * deposit target, using three texture units.
     */
    private void runDepositPass() {
        RenderTarget target = depositTargets[depositState.writeIndex()];
        beginFullscreenPass(depositProgram, target);
        bindTexture(0, transientDepositTarget.texture,
                depositProgram.uniform("u_transient"));
        bindTexture(1, depositTargets[depositState.readIndex()].texture,
                depositProgram.uniform("u_history"));
        bindTexture(2, velocityTargets[velocityState.readIndex()].texture,
                depositProgram.uniform("u_velocity"));
        setCarrierTexel(depositProgram.uniform("u_velocity_texel"));
        GLES30.glUniform1f(
                depositProgram.uniform("u_delta_time"),
                profile.simulationStepSeconds());
        drawFullscreen();
        depositState.swap();
    }

    private void renderSurface() {
        runScenePass();
    }

    /**
     * Composites the carrier and deposit read targets into the default framebuffer at surface
     * size; texel sizes for both sources are passed separately since their resolutions can differ
     * from each other and from the surface. Example: a deposit width of 512 gives a texel width of
     * 1/512, about 0.00195.
     */
    private void runScenePass() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES30.glUseProgram(sceneProgram.id);
        bindTexture(0, carrierTargets[carrierState.readIndex()].texture,
                sceneProgram.uniform("u_carrier"));
        bindTexture(1, depositTargets[depositState.readIndex()].texture,
                sceneProgram.uniform("u_deposit"));
        GLES30.glUniform2f(
                sceneProgram.uniform("u_surface_resolution"),
                surfaceWidth,
                surfaceHeight);
        setCarrierTexel(sceneProgram.uniform("u_carrier_texel"));
        GLES30.glUniform2f(
                sceneProgram.uniform("u_deposit_texel"),
                1F / profile.depositWidth,
                1F / profile.depositHeight);
        drawFullscreen();
    }

    /**
     * Matches the viewport to the target size so the fullscreen quad covers exactly that texture.
     */
    private void beginFullscreenPass(ShaderProgram program, RenderTarget target) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, target.framebuffer);
        GLES30.glViewport(0, 0, target.width, target.height);
        GLES30.glUseProgram(program.id);
    }

    private void drawFullscreen() {
        GLES30.glBindVertexArray(fullscreenVao);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
        GLES30.glBindVertexArray(0);
    }

    /**
     * Reciprocal carrier size, e.g. 256 x 144 gives (0.00390625, about 0.00694), shared by every
     * pass sized to the carrier resolution.
     */
    private void setCarrierTexel(int location) {
        GLES30.glUniform2f(
                location,
                1F / profile.carrierWidth,
                1F / profile.carrierHeight);
    }

    /**
     * Packs two rotations into one vec4: sin and cos with a 13-second period, then with a 5-second
     * period. Example: at 3.25 s the first pair is (1, 0), since 3.25 / 13 is a quarter turn.
     */
    private static void setMotion(int location, double simulationSeconds) {
        double phase = simulationSeconds * Math.PI * 2D;
        GLES30.glUniform4f(
                location,
                (float) Math.sin(phase / 13D),
                (float) Math.cos(phase / 13D),
                (float) Math.sin(phase / 5D),
                (float) Math.cos(phase / 5D));
    }

    /**
     * Binds a texture to the given unit and points the sampler uniform at that unit; the target
     * program must already be in use for glUniform1i to apply.
     */
    private static void bindTexture(int unit, int texture, int uniform) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unit);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture);
        GLES30.glUniform1i(uniform, unit);
    }

    /**
     * Logs, deletes this context's GL objects and clears readiness, then runs the callback only on
     * the first failure; unavailableSignaled then stops all later initialization and simulation.
     */
    private void fail(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
        deleteCurrentContextResources();
        if (!unavailableSignaled) {
            unavailableSignaled = true;
            if (unavailableCallback != null) {
                unavailableCallback.run();
            }
        }
    }

    /**
     * Forgets every handle without deleting it and resets readiness, formats and ping-pong
     * indices; used for a new context, where earlier handles are not valid, and at the end of
     * deleteCurrentContextResources.
     */
    private void invalidateContextResources() {
        velocityProgram = null;
        divergenceProgram = null;
        pressureProgram = null;
        projectionProgram = null;
        carrierProgram = null;
        particleUpdateProgram = null;
        particleSplatProgram = null;
        depositProgram = null;
        sceneProgram = null;
        fullscreenVao = 0;
        fullscreenBuffer = 0;
        particleBuffers[0] = 0;
        particleBuffers[1] = 0;
        particleVaos[0] = 0;
        particleVaos[1] = 0;
        particleTransformFeedbacks[0] = 0;
        particleTransformFeedbacks[1] = 0;
        invalidateTargets(velocityTargets);
        invalidateTargets(pressureTargets);
        divergenceTarget.invalidate();
        invalidateTargets(carrierTargets);
        transientDepositTarget.invalidate();
        invalidateTargets(depositTargets);
        resourcesReady = false;
        surfaceReady = false;
        velocityTargetFormat = RGBA_HALF;
        scalarTargetFormat = RGBA_HALF;
        resetLogicalState();
    }

    /**
     * Deletes every GL object this renderer may own, skipping zero handles, then invalidates all
     * fields.
     */
    private void deleteCurrentContextResources() {
        deleteProgram(velocityProgram);
        deleteProgram(divergenceProgram);
        deleteProgram(pressureProgram);
        deleteProgram(projectionProgram);
        deleteProgram(carrierProgram);
        deleteProgram(particleUpdateProgram);
        deleteProgram(particleSplatProgram);
        deleteProgram(depositProgram);
        deleteProgram(sceneProgram);
        deleteTargets(velocityTargets);
        deleteTargets(pressureTargets);
        deleteTarget(divergenceTarget);
        deleteTargets(carrierTargets);
        deleteTarget(transientDepositTarget);
        deleteTargets(depositTargets);
        deleteParticleResources();
        if (fullscreenBuffer != 0) {
            GLES30.glDeleteBuffers(1, new int[] {fullscreenBuffer}, 0);
        }
        if (fullscreenVao != 0) {
            GLES30.glDeleteVertexArrays(1, new int[] {fullscreenVao}, 0);
        }
        invalidateContextResources();
    }

    /**
     * Deletes only objects sized by the profile; programs, fullscreen geometry and chosen formats
     * stay for reuse.
     */
    private void deleteProfileResources() {
        deleteTargets(velocityTargets);
        deleteTargets(pressureTargets);
        deleteTarget(divergenceTarget);
        deleteTargets(carrierTargets);
        deleteTarget(transientDepositTarget);
        deleteTargets(depositTargets);
        deleteParticleResources();
        resetLogicalState();
    }

    private void deleteParticleResources() {
        // GL ignores zero names in delete calls, so these need no per-handle check, unlike
        // deleteTarget.
        GLES30.glDeleteBuffers(2, particleBuffers, 0);
        GLES30.glDeleteVertexArrays(2, particleVaos, 0);
        GLES30.glDeleteTransformFeedbacks(2, particleTransformFeedbacks, 0);
        particleBuffers[0] = 0;
        particleBuffers[1] = 0;
        particleVaos[0] = 0;
        particleVaos[1] = 0;
        particleTransformFeedbacks[0] = 0;
        particleTransformFeedbacks[1] = 0;
    }

    private static void deleteProgram(ShaderProgram program) {
        if (program != null && program.id != 0) {
            GLES30.glDeleteProgram(program.id);
        }
    }

    private static void deleteTargets(RenderTarget[] targets) {
        for (RenderTarget target : targets) {
            deleteTarget(target);
        }
    }

    /**
     * The target fields are zeroed afterwards, so a second delete of the same target does nothing.
     */
    private static void deleteTarget(RenderTarget target) {
        if (target.framebuffer != 0) {
            GLES30.glDeleteFramebuffers(1, new int[] {target.framebuffer}, 0);
        }
        if (target.texture != 0) {
            GLES30.glDeleteTextures(1, new int[] {target.texture}, 0);
        }
        target.invalidate();
    }

    private static void invalidateTargets(RenderTarget[] targets) {
        for (RenderTarget target : targets) {
            target.invalidate();
        }
    }

    /**
     * Resets every ping-pong index and the flow cadence without touching GL objects.
     */
    private void resetLogicalState() {
        velocityState.reset();
        pressureState.reset();
        carrierState.reset();
        depositState.reset();
        particleState.reset();
        if (flowCadence != null) {
            flowCadence.reset();
        }
    }

    private static void setFallbackClearColor() {
        GLES30.glClearColor(FALLBACK_RED, FALLBACK_GREEN, FALLBACK_BLUE, 1F);
    }

    /**
     * Reads only one pending error; createTarget drains beforehand so its check covers just its
     * own calls.
     */
    private static void checkGlError(String operation) {
        int error = GLES30.glGetError();
        if (error != GLES30.GL_NO_ERROR) {
            throw new IllegalStateException(
                    operation + " failed with GL error 0x" + Integer.toHexString(error));
        }
    }

    private static void drainGlErrors() {
        while (GLES30.glGetError() != GLES30.GL_NO_ERROR) {
            // Discard pending errors so the next check only reports errors raised after this point.
        }
    }

    /**
     * Reads the whole raw resource in 4096-byte chunks and decodes it as UTF-8; try-with-resources
     * closes both streams.
     */
    private String readRawResource(int resourceId) throws IOException {
        try (InputStream input = context.getResources().openRawResource(resourceId);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Program handle plus the locations of the uniforms named at construction; an unregistered
     * name throws on lookup instead of yielding -1, which glUniform calls would silently ignore.
     */
    private static final class ShaderProgram {

        final int id;
        private final Map<String, Integer> uniforms = new HashMap<>();

        /**
         * A location below 0 means the linked program has no such active uniform, and the program
         * is deleted before throwing.
         */
        ShaderProgram(int id, String[] uniformNames) {
            this.id = id;
            for (String uniformName : uniformNames) {
                int location = GLES30.glGetUniformLocation(id, uniformName);
                if (location < 0) {
                    GLES30.glDeleteProgram(id);
                    throw new IllegalStateException(
                            "Missing shader uniform: " + uniformName);
                }
                uniforms.put(uniformName, location);
            }
        }

        int uniform(String name) {
            Integer location = uniforms.get(name);
            if (location == null) {
                throw new IllegalArgumentException("Unknown uniform: " + name);
            }
            return location;
        }
    }

    /**
     * Texture and framebuffer handles of one color attachment plus its size, which passes use for
     * their viewport; zero handles mean nothing is allocated.
     */
    private static final class RenderTarget {

        int texture;
        int framebuffer;
        int width;
        int height;

        static RenderTarget[] createPair() {
            return new RenderTarget[] {new RenderTarget(), new RenderTarget()};
        }

        void invalidate() {
            texture = 0;
            framebuffer = 0;
            width = 0;
            height = 0;
        }
    }

    /**
     * The three values passed to glTexImage2D when allocating a target: sized internal format,
     * base format and component type.
     */
    private static final class TargetFormat {

        final int internalFormat;
        final int baseFormat;
        final int type;

        TargetFormat(int internalFormat, int baseFormat, int type) {
            this.internalFormat = internalFormat;
            this.baseFormat = baseFormat;
            this.type = type;
        }
    }
}
