package top.beldator.musictv.player.settings;

import androidx.media3.common.C;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which queue items failed in a row and picks the next one to try, wrapping around the
 * queue, until every item has failed.
 */
public final class FailedTrackRecovery {
    private final Set<Integer> failed = new HashSet<>();

    public int recordFailureAndFindNext(int index, int count) {
        if (index < 0 || index >= count) {
            return C.INDEX_UNSET;
        }
        failed.add(index);
        for (int step = 1; step < count; step++) {
            int next = (index + step) % count;
            if (!failed.contains(next)) {
                return next;
            }
        }
        return C.INDEX_UNSET;
    }

    public void reset() {
        failed.clear();
    }
}
