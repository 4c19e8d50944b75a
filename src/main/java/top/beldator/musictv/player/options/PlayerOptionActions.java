/*
 * Provides the player's option menu. It pairs a fixed list of labels with the Action constants by
 * position, so the two must stay in the same order. It also turns the artist text shown on screen
 * into a value that can be edited.
 */
package top.beldator.musictv.player.options;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PlayerOptionActions {
    public static final String SAVE_LYRICS_LABEL = "保存歌词（暂不支持）";

    public enum Action {
        ADD_TO_PLAYLIST,
        EDIT_ARTIST,
        FORCE_SCRAPE,
        ADVANCE_LYRICS,
        DELAY_LYRICS,
        RESET_LYRIC_TIMING,
        SAVE_LYRICS
    }

    private static final List<String> LABELS = Collections.unmodifiableList(Arrays.asList(
            "加入歌单",
            "修改歌手名",
            "重新刮削歌词",
            "歌词提前 0.25 秒",
            "歌词延后 0.25 秒",
            "重置歌词时间",
            SAVE_LYRICS_LABEL));

    private PlayerOptionActions() {
    }

    public static List<String> labels() {
        return LABELS;
    }

    public static Action actionFor(String label) {
        // The index in LABELS picks the enum constant. A label that is not in the list gives -1,
        // which returns null rather than an action.
        int index = LABELS.indexOf(label);
        return index >= 0 ? Action.values()[index] : null;
    }

    public static String editableArtist(String displayedArtist) {
        // Null and the two placeholder artist texts become an empty string, so the edit field
        // starts blank instead of holding placeholder text.
        if (displayedArtist == null || "加载中...".equals(displayedArtist) || "未知艺术家".equals(displayedArtist)) {
            return "";
        }
        return displayedArtist;
    }
}
