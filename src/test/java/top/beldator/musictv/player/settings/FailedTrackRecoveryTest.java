/*
 * Tests FailedTrackRecovery choosing which queue index to try after a failure.
 */
package top.beldator.musictv.player.settings;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.C;

import org.junit.Test;

public class FailedTrackRecoveryTest {

    @Test
    public void wrapsPastFailedItemsUntilAllFailedAndStartsOverAfterReset() {
        // Trace with three items: failing at 1 gives 2, failing at 2 wraps to 0, and failing at 0
        // with all three failed gives INDEX_UNSET. After reset, only the new failure counts, so
        // failing at 0 gives 1.
        FailedTrackRecovery recovery = new FailedTrackRecovery();
        assertEquals(2, recovery.recordFailureAndFindNext(1, 3));
        assertEquals(0, recovery.recordFailureAndFindNext(2, 3));
        assertEquals(C.INDEX_UNSET, recovery.recordFailureAndFindNext(0, 3));
        recovery.reset();
        assertEquals(1, recovery.recordFailureAndFindNext(0, 3));
    }
}
