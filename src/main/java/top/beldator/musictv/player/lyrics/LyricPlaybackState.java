/*
 * Holds the lyric state for the playing track: the per-track timing offset, the loaded primary and
 * translated text, and the translation switch. onTrack sets the source and songmid key and loads
 * the stored offset. setLyrics and setTranslationEnabled reparse through the injected Parser into
 * the owned LyricTimeline and return a Presentation. updatePosition then shifts player time by the
 * offset and finds the active line. Offset changes are clamped and written straight to the
 * TimingStore under the current key, so onTrack is expected to run before adjustTiming or
 * resetTiming.
 */
package top.beldator.musictv.player.lyrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 播放期歌词状态：时间补偿的读写、翻译开关与解析结果的纯 Java 状态机。
 */
public final class LyricPlaybackState {

    public enum Kind { TIMED, UNTIMED, EMPTY }

    public interface Parser {
        List<ParsedLine> parse(String primaryLyrics, String translatedLyrics);
    }

    public interface TimingStore {
        long get(String source, String songmid);
        void set(String source, String songmid, long offsetMs);
    }

    public static final class ParsedLine {
        private final long timeMs;
        private final String text;
        private final String rawLine;

        public ParsedLine(long timeMs, String text, String rawLine) {
            this.timeMs = timeMs;
            this.text = nullToEmpty(text);
            this.rawLine = nullToEmpty(rawLine);
        }

        public long getTimeMs() { return timeMs; }
        public String getText() { return text; }
        public String getRawLine() { return rawLine; }
    }

    public static final class Presentation {
        private final Kind kind;
        private final List<LyricTimeline.Line> lines;
        private final String text;

        private Presentation(Kind kind, List<LyricTimeline.Line> lines, String text) {
            this.kind = kind;
            this.lines = lines;
            this.text = text;
        }

        public Kind getKind() { return kind; }
        public List<LyricTimeline.Line> getLines() { return lines; }
        public String getText() { return text; }
    }

    public static final class PositionUpdate {
        private final boolean changed;
        private final int activeIndex;
        private final boolean animate;
        private final long adjustedPositionMs;

        private PositionUpdate(boolean changed, int activeIndex, boolean animate, long adjustedPositionMs) {
            this.changed = changed;
            this.activeIndex = activeIndex;
            this.animate = animate;
            this.adjustedPositionMs = adjustedPositionMs;
        }

        public boolean isChanged() { return changed; }
        public int getActiveIndex() { return activeIndex; }
        public boolean shouldAnimate() { return animate; }
        public long getAdjustedPositionMs() { return adjustedPositionMs; }
    }

    /**
     * Offsets stay within plus or minus five seconds, so a stored value of 8000 is loaded as 5000.
     */
    private static final long MIN_OFFSET_MS = -5000;
    private static final long MAX_OFFSET_MS = 5000;

    private final Parser parser;
    private final TimingStore timingStore;
    private final LyricTimeline timeline = new LyricTimeline();
    private String source;
    private String songmid;
    private long offsetMs;
    private String primaryLyrics = "";
    private String translatedLyrics = "";
    private boolean translationEnabled;

    public LyricPlaybackState(Parser parser, TimingStore timingStore) {
        this.parser = Objects.requireNonNull(parser);
        this.timingStore = Objects.requireNonNull(timingStore);
    }

    /**
     * Reloads only the offset; the previous track's lyrics and timeline remain until setLyrics is
     * called.
     */
    public void onTrack(String source, String songmid) {
        this.source = source;
        this.songmid = songmid;
        this.offsetMs = clamp(timingStore.get(source, songmid));
    }

    public Presentation setLyrics(String primaryLyrics, String translatedLyrics,
                                  boolean translationEnabled) {
        this.primaryLyrics = nullToEmpty(primaryLyrics);
        this.translatedLyrics = nullToEmpty(translatedLyrics);
        this.translationEnabled = translationEnabled;
        return rebuildPresentation();
    }

    public Presentation setTranslationEnabled(boolean enabled) {
        this.translationEnabled = enabled;
        return rebuildPresentation();
    }

    public PositionUpdate updatePosition(long playerPositionMs) {
        long adjustedPosition = adjustedPosition(playerPositionMs);
        int active = timeline.findActiveIndex(adjustedPosition);
        int old = timeline.getCurrentIndex();
        // When the position is before the first timed line, the current index is kept rather than
        // cleared, and the update reports no change.
        if (active == -1) return new PositionUpdate(false, old, false, adjustedPosition);
        if (active == old) return new PositionUpdate(false, active, false, adjustedPosition);
        // Only small forward or backward steps animate. From old 3, a move to 4 or 5 animates and
        // a move to 9 jumps. The first highlight after new lines (old -1) never animates.
        boolean animate = old >= 0 && active >= 0 && Math.abs(active - old) <= 2;
        timeline.setCurrentIndex(active);
        return new PositionUpdate(true, active, animate, adjustedPosition);
    }

    public long adjustTiming(long deltaMs) {
        // The addition saturates before clamping, so an extreme delta cannot wrap around. For
        // example, an offset of 4500 plus 1000 is stored as 5000.
        offsetMs = clamp(saturatedAdd(offsetMs, deltaMs));
        timingStore.set(source, songmid, offsetMs);
        return offsetMs;
    }

    public void resetTiming() {
        offsetMs = 0;
        timingStore.set(source, songmid, 0);
    }

    public long getOffsetMs() { return offsetMs; }
    public String getPrimaryLyrics() { return primaryLyrics; }
    public String getTranslatedLyrics() { return translatedLyrics; }
    public boolean isTranslationEnabled() { return translationEnabled; }
    public List<LyricTimeline.Line> getLines() { return timeline.getLines(); }

    private Presentation rebuildPresentation() {
        // The translated text reaches the parser only while the switch is on, so toggling reparses
        // the stored strings without a new fetch.
        String translated = translationEnabled ? translatedLyrics : "";
        List<ParsedLine> parsed = parser.parse(primaryLyrics, translated);
        List<LyricTimeline.Line> converted = new ArrayList<>();
        // Null results and null lines from the parser are skipped rather than failing the rebuild.
        if (parsed != null) {
            for (ParsedLine line : parsed) {
                if (line == null) continue;
                converted.add(new LyricTimeline.Line(line.getTimeMs(), line.getText(), line.getRawLine()));
            }
        }
        timeline.setLines(converted);
        // Any parsed line makes the result TIMED. Otherwise non-blank primary text is shown as raw
        // UNTIMED text, and blank text gives EMPTY. The lines passed on are the timeline's
        // sentinel-wrapped list, which is empty in the last two cases.
        if (!converted.isEmpty()) {
            return new Presentation(Kind.TIMED, timeline.getLines(), "");
        }
        if (!primaryLyrics.trim().isEmpty()) {
            return new Presentation(Kind.UNTIMED, timeline.getLines(), primaryLyrics);
        }
        return new Presentation(Kind.EMPTY, timeline.getLines(), "");
    }

    private long adjustedPosition(long playerPositionMs) {
        // Only a positive offset can overflow the sum. The result is then floored at 0, so
        // position 1500 with offset -2000 yields 0.
        if (offsetMs > 0 && playerPositionMs > Long.MAX_VALUE - offsetMs) {
            return Long.MAX_VALUE;
        }
        return Math.max(0, playerPositionMs + offsetMs);
    }

    private static long clamp(long offsetMs) {
        return Math.max(MIN_OFFSET_MS, Math.min(MAX_OFFSET_MS, offsetMs));
    }

    private static String nullToEmpty(String value) { return value == null ? "" : value; }

    /**
     * Returns the nearest long bound instead of wrapping when the sum overflows in either
     * direction.
     */
    private static long saturatedAdd(long left, long right) {
        if (right > 0 && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        if (right < 0 && left < Long.MIN_VALUE - right) return Long.MIN_VALUE;
        return left + right;
    }
}
