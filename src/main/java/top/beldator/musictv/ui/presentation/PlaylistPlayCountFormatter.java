/*
 * Turns a playlist's play count into display text. It prefers a ready-made string from the nested
 * info, then the playlist's own count string, and only then formats the numeric count, which gives
 * an empty string when it is null or zero.
 */
package top.beldator.musictv.ui.presentation;

import top.beldator.musictv.catalog.model.Playlist;

public final class PlaylistPlayCountFormatter {

    private PlaylistPlayCountFormatter() {
    }

    public static String format(Playlist playlist) {
        if (playlist.getInfo() != null && playlist.getInfo().getPlayCount() != null && !playlist.getInfo().getPlayCount().isEmpty()) {
            return playlist.getInfo().getPlayCount();
        }
        if (playlist.getPlayCountStr() != null && !playlist.getPlayCountStr().isEmpty()) {
            return playlist.getPlayCountStr();
        }
        Long playCount = playlist.getPlayCount();
        if (playCount == null || playCount == 0L) {
            return "";
        }
        // Counts from 100,000,000 are shown in 亿 with one decimal, e.g. 150,000,000 becomes 1.5亿;
        // counts from 10,000 are shown in 万, e.g. 12,345 becomes 1.2万.
        if (playCount >= 100_000_000L) {
            return String.format("%.1f亿", playCount / 100_000_000.0);
        }
        if (playCount >= 10_000L) {
            return String.format("%.1f万", playCount / 10_000.0);
        }
        return String.valueOf(playCount);
    }
}
