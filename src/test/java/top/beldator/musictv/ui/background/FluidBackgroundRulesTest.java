/*
 * Checks the plain rules behind the fluid background without a GPU. These cover the fixed-step
 * simulation clock, the frame and flow cadences, render-size capping, deterministic particle
 * seeding, and the choice of motion profile. The last test builds a FluidBackgroundRenderer under
 * Robolectric, where no GLES 3 context exists, and counts how often it reports itself unavailable.
 */
package top.beldator.musictv.ui.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import top.beldator.musictv.settings.AppSettingsPreferences.BrowseMotion;

@RunWith(RobolectricTestRunner.class)
public class FluidBackgroundRulesTest {

    @Test
    public void simulationClockRunsWholeStepsAndDropsWhatItCannotCatchUp() {
        // Steps are 10 ns long, and at most 2 run per advance call.
        FluidSimulationClock clock = new FluidSimulationClock(10, 2);
        assertEquals(0, clock.advance(100));
        // The first call only sets the start. 15 ns later one step runs, leaving 5 ns carried
        // over.
        assertEquals(1, clock.advance(115));
        // The 5 ns left over and 5 more make one step.
        assertEquals(1, clock.advance(120));
        // A long gap runs at most two steps and is not replayed.
        assertEquals(2, clock.advance(1_000));
        // An earlier timestamp, and one 5 ns after it, run no steps.
        assertEquals(0, clock.advance(900));
        assertEquals(0, clock.advance(905));
        // Four steps in total at 10 ns each give 40 ns of simulated time.
        assertEquals(40e-9, clock.simulationTimeSeconds(), 1e-15);
    }

    @Test
    public void cadencesKeepTheirRatesOnAnyDisplay() {
        // At 30 fps, frames arriving every 16.67 ms (a 60 Hz display) render every second time,
        // after the first frame renders at once.
        FluidRendererPlan.FrameCadence frames = new FluidRendererPlan.FrameCadence(30);
        long t = 0;
        assertTrue(frames.shouldRender(t));
        boolean[] sixtyHertz = new boolean[4];
        for (int i = 0; i < 4; i++) sixtyHertz[i] = frames.shouldRender(t += 16_666_667L);
        assertArrayEquals(new boolean[]{false, true, false, true}, sixtyHertz);
        // After a half-second gap the next frame renders at once, and a timestamp 1 ns earlier
        // than that one is refused.
        assertTrue(frames.shouldRender(t += 500_000_000L));
        assertFalse(frames.shouldRender(t - 1));

        // With 2, a flow step runs on the first call and then on every second call. reset restarts
        // the pattern, so the next call runs again.
        FluidRendererPlan.FlowCadence flow = new FluidRendererPlan.FlowCadence(2);
        assertTrue(flow.shouldRunFlowStep());
        assertFalse(flow.shouldRunFlowStep());
        assertTrue(flow.shouldRunFlowStep());
        flow.reset();
        assertTrue(flow.shouldRunFlowStep());
    }

    @Test
    public void planSizesTargetsAndSeedsParticlesOnTheUnitSquare() {
        // 1280×1080 capped to 960×540 is limited by height: a factor of 0.5 gives 640×540. 800×400
        // already fits, so it is kept.
        FluidRendererPlan.RenderSize wide = FluidRendererPlan.cappedRenderSize(1280, 1080, 960, 540);
        assertEquals(640, wide.width);
        assertEquals(540, wide.height);
        assertEquals(800, FluidRendererPlan.cappedRenderSize(800, 400, 960, 540).width);
        assertThrows(IllegalArgumentException.class, () -> FluidRendererPlan.cappedRenderSize(0, 1, 1, 1));
        assertEquals(23, FluidRendererPlan.twoFastStepPassCount(10));

        // Seeding is deterministic, since two calls give identical arrays. Each particle takes
        // PARTICLE_FLOAT_COUNT floats: the first two are a position on the unit square, and the
        // eighth lies strictly between 18 and 34.
        float[] particles = FluidRendererPlan.createInitialParticles(256);
        assertArrayEquals(particles, FluidRendererPlan.createInitialParticles(256), 0f);
        for (int i = 0; i < particles.length; i += FluidRendererPlan.PARTICLE_FLOAT_COUNT) {
            assertTrue(particles[i] >= 0f && particles[i] <= 1f && particles[i + 1] >= 0f && particles[i + 1] <= 1f);
            assertTrue(particles[i + 7] > 18f && particles[i + 7] < 34f);
        }
        assertThrows(IllegalArgumentException.class, () -> FluidRendererPlan.createInitialParticles(0));
    }

    @Test
    public void motionPicksTheProfileAndGles3IsRequired() {
        // Reduced motion picks the REDUCED profile and still motion picks QUALITY, and both
        // profiles use the same flow step length.
        assertSame(FluidBackgroundPolicy.REDUCED, FluidBackgroundPolicy.profileFor(BrowseMotion.REDUCED));
        assertSame(FluidBackgroundPolicy.QUALITY, FluidBackgroundPolicy.profileFor(BrowseMotion.STILL));
        assertEquals(FluidBackgroundPolicy.REDUCED.flowStepSeconds(),
                FluidBackgroundPolicy.QUALITY.flowStepSeconds(), 1e-6);
        // The packed version keeps the major number in the high 16 bits, so 0x30000 is GLES 3.0
        // and 0x20000 is 2.0.
        assertTrue(FluidBackgroundPolicy.supportsGlesVersion(0x30000));
        assertFalse(FluidBackgroundPolicy.supportsGlesVersion(0x20000));
    }

    @Test
    public void rendererGivesUpOnceWhenTheContextLacksGles3() {
        AtomicInteger unavailable = new AtomicInteger();
        FluidBackgroundRenderer renderer = new FluidBackgroundRenderer(RuntimeEnvironment.getApplication(),
                FluidBackgroundPolicy.QUALITY, unavailable::incrementAndGet);
        // No surface here has GLES 3, so the callback fires on the first failure and stays silent
        // through later frames and a second surface creation.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 180);
        for (int i = 0; i < 3; i++) renderer.onDrawFrame(null);
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);
        assertEquals(1, unavailable.get());
    }
}
