package top.beldator.musictv.player.lyrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Timed "[mm:ss.xx]" lyric text: parses the lines with their translation (joined below the line as
 * "text\ntranslation", which SpatialLyricsView draws as two rows) and picks the lyric to show.
 */
public final class LrcLyricFormat implements LyricPlaybackState.Parser, LyricRequestCoordinator.LyricSelector {
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?]");
    /** Word timings of the "lxlyric" form, e.g. "<0,320>". */
    private static final Pattern WORD_TAG = Pattern.compile("<\\d+,\\d+>");

    @Override
    public List<LyricPlaybackState.ParsedLine> parse(String primaryLyrics, String translatedLyrics) {
        Map<Long, String> translations = new HashMap<>();
        for (LyricPlaybackState.ParsedLine line : timedLines(translatedLyrics)) {
            translations.put(line.getTimeMs(), line.getText());
        }
        List<LyricPlaybackState.ParsedLine> lines = new ArrayList<>();
        for (LyricPlaybackState.ParsedLine line : timedLines(primaryLyrics)) {
            String translation = translations.get(line.getTimeMs());
            String text = translation == null || translation.trim().isEmpty()
                    || translation.equals(line.getText()) ? line.getText() : line.getText() + "\n" + translation;
            lines.add(new LyricPlaybackState.ParsedLine(line.getTimeMs(), text, line.getRawLine()));
        }
        return lines;
    }

    /** The server's timed lyric when it has text, else the word-timed one as plain timed lines. */
    @Override
    public String select(String primary, String lxlyric) {
        if (primary != null && !primary.trim().isEmpty()) return primary;
        return lxlyric == null ? "" : WORD_TAG.matcher(lxlyric).replaceAll("");
    }

    /** Lines carrying one or more time tags, sorted by time; tag-only metadata such as [ar:x] is skipped. */
    private static List<LyricPlaybackState.ParsedLine> timedLines(String lyrics) {
        List<LyricPlaybackState.ParsedLine> lines = new ArrayList<>();
        if (lyrics == null) return lines;
        for (String raw : lyrics.split("\r?\n|\r")) {
            Matcher matcher = TIME_TAG.matcher(raw);
            List<Long> times = new ArrayList<>();
            int end = 0;
            while (matcher.find() && matcher.start() == end) {
                String fraction = matcher.group(3) == null ? "0" : matcher.group(3);
                long fractionMs = Long.parseLong(fraction) * (fraction.length() == 1 ? 100 : fraction.length() == 2 ? 10 : 1);
                times.add(Long.parseLong(matcher.group(1)) * 60000 + Long.parseLong(matcher.group(2)) * 1000 + fractionMs);
                end = matcher.end();
            }
            String text = raw.substring(end).trim();
            for (long time : times) lines.add(new LyricPlaybackState.ParsedLine(time, text, raw));
        }
        lines.sort((a, b) -> Long.compare(a.getTimeMs(), b.getTimeMs()));
        return lines;
    }
}
