/*
 * Tests LrcLyricFormat: parsing timed LRC text merged with its translation, and choosing between a
 * plain timed lyric and a word-timed one.
 */
package top.beldator.musictv.player.lyrics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LrcLyricFormatTest {
    private final LrcLyricFormat format = new LrcLyricFormat();

    @Test
    public void parsesTimedLinesInTimeOrderWithTheirTranslation() {
        List<String> lines = new ArrayList<>();
        // Worked case: "[00:03.5]" gives 3500 ms and "[01:00.000]" gives 60000, so one line with
        // two tags yields two entries. The metadata tag and the untimed line are dropped, and
        // "\r\n" is accepted. A translation with the same time is joined after a newline, but not
        // when it equals the text ("second") or is blank (at 3.50).
        for (LyricPlaybackState.ParsedLine line : format.parse(
                "[ar:someone]\n[00:03.5][01:00.000]chorus\r\n[00:01.20]first\nno time\n[00:02.25]second",
                "[00:01.20]第一句\n[00:02.25]second\n[00:03.50] ")) {
            lines.add(line.getTimeMs() + "=" + line.getText());
        }
        assertEquals(List.of("1200=first\n第一句", "2250=second", "3500=chorus", "60000=chorus"), lines);
    }

    @Test
    public void selectsTheTimedLyricElseTheWordTimedOneWithoutItsWordTimes() {
        // A non-blank first argument is returned as is. Otherwise the second is used with its
        // <start,duration> word timings removed, so "<0,10>a<10,10>b" becomes "ab". Two nulls give
        // "".
        assertEquals("[00:01.00]ab", format.select("[00:01.00]ab", "[00:01.000]<0,10>x"));
        assertEquals("[00:01.000]ab", format.select(" ", "[00:01.000]<0,10>a<10,10>b"));
        assertEquals("", format.select(null, null));
    }
}
