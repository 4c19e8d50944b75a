/*
 * Holds parsed lyric lines wrapped between two blank sentinels at -1 and Long.MAX_VALUE, plus the
 * highlighted index that LyricPlaybackState reads and updates. Setting new lines resets that index
 * to -1, and an empty or null input leaves an empty list.
 */
package top.beldator.musictv.player.lyrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 歌词行序列（只读列表），两端各带一条无文本哨兵。
 * findActiveIndex() 返回时间不晚于给定位置的最后一条歌词行的索引，没有则返回 -1。
 */
public final class LyricTimeline {

    public static final class Line {
        public final long timeMs;
        public final String text;
        public final String rawLine;

        public Line(long timeMs, String text) { this(timeMs, text, ""); }

        public Line(long timeMs, String text, String rawLine) {
            this.timeMs = timeMs;
            this.text = text == null ? "" : text;
            this.rawLine = rawLine == null ? "" : rawLine;
        }
    }

    private List<Line> lines = Collections.emptyList();
    private int currentIndex = -1;

    public void setLines(List<Line> lines) {
        if (lines == null || lines.isEmpty()) {
            this.lines = Collections.emptyList();
        } else {
            // The sentinels put real lines at indexes 1 through size-2, so an index from
            // findActiveIndex points straight into the list the UI receives.
            List<Line> sentineled = new ArrayList<>(lines.size() + 2);
            sentineled.add(new Line(-1, ""));
            sentineled.addAll(lines);
            sentineled.add(new Line(Long.MAX_VALUE, ""));
            this.lines = Collections.unmodifiableList(sentineled);
        }
        this.currentIndex = -1;
    }

    public List<Line> getLines() { return lines; }
    public int size() { return lines.size(); }

    public int findActiveIndex(long positionMs) {
        // Fewer than three entries can only mean an empty list, because any stored lines come with
        // both sentinels.
        if (lines.size() < 3) return -1;
        // This binary search covers only the real lines and gives the last line whose time is at
        // or before the position, provided the lines are in ascending time order. With times 0,
        // 5000 and 9000 at indexes 1 to 3, position 6000 gives 2, position 0 gives 1, and -5 gives
        // -1.
        int lo = 1, hi = lines.size() - 2, result = -1;
        while (lo <= hi) {
            int mid = lo + (hi - lo) / 2;
            if (positionMs >= lines.get(mid).timeMs) {
                result = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return result;
    }

    public int getCurrentIndex() { return currentIndex; }
    public void setCurrentIndex(int index) { this.currentIndex = index; }
}
