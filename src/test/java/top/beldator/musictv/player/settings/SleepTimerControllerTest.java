/*
 * Tests SleepTimerController on the main looper. A listener records every pause and published
 * state as a string, so each test checks the exact sequence of effects.
 */
package top.beldator.musictv.player.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerControllerTest {
    /**
     * Events are strings: "pause", or the mode followed by the remaining count.
     */
    private final List<String> events = new ArrayList<>();
    private final SleepTimerController timer = new SleepTimerController(
            new Handler(Looper.getMainLooper()), new SleepTimerController.Listener() {
                @Override
                public void pausePlayback() {
                    events.add("pause");
                }

                @Override
                public void publish(SleepTimerContract.State state) {
                    // For example, minutes mode with 30 remaining is recorded as "minutes30".
                    events.add(state.mode + state.remaining);
                }
            });

    @Test
    public void rejectsUnknownModesAndEmptyCounts() {
        // An unknown mode and a zero count are rejected with false and publish nothing. "off" with
        // 0 is accepted and publishes "off0".
        assertFalse(timer.set("hours", 2));
        assertFalse(timer.set("minutes", 0));
        assertTrue(timer.set("off", 0));
        assertEquals(List.of("off0"), events);
    }

    @Test
    public void offCancelsTheCountdownAndCompletionsCountOnlySongs() {
        // A natural completion in minutes mode publishes nothing. Turning the timer off cancels
        // the countdown, so 31 idle minutes and a later completion add neither a pause nor a
        // state.
        timer.set("minutes", 30);
        timer.onNaturalCompletion();
        timer.set("off", 0);
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES);
        timer.onNaturalCompletion();
        assertEquals(List.of("minutes30", "off0"), events);
    }
}
