/*
 * Edits playlist and favorites data in memory: lookups, adding songs, creating or overwriting
 * collected playlists, toggling favorites, and deleting or renaming playlists. Each method works
 * on the objects passed in, and creates a missing list and stores it back on its owner before
 * changing it. Two song-identity rules are used. The prepend methods match on exact name and
 * source, while the favorites methods use sameSong. A null data, playlist or song argument makes a
 * method return false, null or a result code instead of throwing.
 */
package top.beldator.musictv.library;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.beldator.musictv.catalog.model.ListData;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.Playlist;

/**
 * 歌单和“我喜欢”数据的轻量内存操作。所有方法只修改调用方传入的数据，
 * 不访问存储、网络或 Android 生命周期。
 */
public final class PlaylistMutations {

    private PlaylistMutations() {}

    public static Playlist findByName(List<Playlist> userList, String name) {
        if (userList == null || name == null) return null;
        for (Playlist playlist : userList) {
            if (playlist != null && name.equals(playlist.getName())) return playlist;
        }
        return null;
    }

    public static boolean prependSongIfAbsent(Playlist playlist, MusicInfo song) {
        if (playlist == null || song == null) return false;
        List<MusicInfo> songs = playlist.getSongs();
        // A missing list is replaced by a new one, which setSongs below attaches to the playlist.
        if (songs == null) {
            songs = new ArrayList<>();
        }
        for (MusicInfo existing : songs) {
            // Duplicates are judged on exact, untrimmed name and source only; songmid and singer
            // are ignored here, unlike in sameSong.
            if (Objects.equals(existing.getName(), song.getName())
                    && Objects.equals(existing.getSource(), song.getSource())) {
                return false;
            }
        }
        // New songs go to the front, and songCount is reset from the list size so it stays in step
        // with the list.
        songs.add(0, song);
        playlist.setSongs(songs);
        playlist.setSongCount(songs.size());
        return true;
    }

    public static boolean prependSongIfAbsentSkippingNulls(Playlist playlist, MusicInfo song) {
        if (playlist == null || song == null) return false;
        List<MusicInfo> songs = playlist.getSongs();
        if (songs == null) {
            songs = new ArrayList<>();
        }
        for (MusicInfo existing : songs) {
            // Same rule as prependSongIfAbsent, except that null entries already in the list are
            // passed over during the duplicate check.
            if (existing != null
                    && Objects.equals(existing.getName(), song.getName())
                    && Objects.equals(existing.getSource(), song.getSource())) {
                return false;
            }
        }
        songs.add(0, song);
        playlist.setSongs(songs);
        playlist.setSongCount(songs.size());
        return true;
    }

    /**
     * Appends the new playlist to the end of the user list and creates that list if it is absent;
     * an existing id or name is not checked.
     */
    public static Playlist createCollectedPlaylist(ListData data, String id, String name,
                                                   String source, String sourceListId,
                                                   List<MusicInfo> songs) {
        if (data == null) return null;
        Playlist playlist = new Playlist();
        playlist.setId(id);
        playlist.setName(name);
        replaceSnapshot(playlist, source, sourceListId, songs);
        List<Playlist> userList = data.getUserList();
        if (userList == null) {
            userList = new ArrayList<>();
            data.setUserList(userList);
        }
        userList.add(playlist);
        return playlist;
    }

    public static Playlist overwriteCollectedPlaylist(Playlist playlist, String source,
                                                      String sourceListId, List<MusicInfo> songs) {
        if (playlist == null) return null;
        replaceSnapshot(playlist, source, sourceListId, songs);
        return playlist;
    }

    /**
     * @return true 表示喜欢，false 表示取消喜欢
     */
    public static boolean toggleFavorite(ListData data, MusicInfo song) {
        if (data == null || song == null) return false;
        List<MusicInfo> favorites = data.getLoveList();
        if (favorites == null) {
            favorites = new ArrayList<>();
            data.setLoveList(favorites);
        }

        boolean removed = false;
        // Scans backwards so that removing index i does not shift entries still to be checked, and
        // every match is removed: for example, [A, B, A2] with A2 matching A leaves [B].
        for (int i = favorites.size() - 1; i >= 0; i--) {
            if (sameSong(favorites.get(i), song)) {
                favorites.remove(i);
                removed = true;
            }
        }
        // Any removal means the song was already a favorite, so it is not re-added; otherwise it
        // goes in at index 0.
        if (removed) return false;
        favorites.add(0, song);
        return true;
    }

    public static boolean isFavorite(List<MusicInfo> favorites, MusicInfo song) {
        if (favorites == null || song == null) return false;
        for (MusicInfo existing : favorites) {
            if (sameSong(existing, song)) return true;
        }
        return false;
    }

    public static boolean deletePlaylist(ListData data, String playlistId) {
        List<Playlist> playlists = data == null ? null : data.getUserList();
        if (playlists == null || playlistId == null) return false;

        for (int i = 0; i < playlists.size(); i++) {
            Playlist playlist = playlists.get(i);
            // Only the first playlist with a matching id is removed.
            if (playlist == null || !Objects.equals(playlistId, playlist.getId())) continue;
            playlists.remove(i);
            return true;
        }
        return false;
    }

    public static RenameResult renamePlaylist(ListData data, String playlistId, String newName) {
        // The name is checked first, so a blank name gives INVALID_NAME even when data is null.
        String trimmed = newName == null ? "" : newName.trim();
        if (trimmed.isEmpty()) return RenameResult.INVALID_NAME;

        List<Playlist> playlists = data == null ? null : data.getUserList();
        if (playlists == null || playlistId == null) return RenameResult.NOT_FOUND;

        Playlist target = null;
        for (Playlist playlist : playlists) {
            if (playlist == null) continue;
            if (Objects.equals(playlistId, playlist.getId())) {
                target = playlist;
                // The target is left out of the duplicate check, so renaming a playlist to its
                // current name succeeds.
                continue;
            }
            // Names are compared exactly, and a duplicate is reported as soon as one is met, even
            // if the id is never found.
            if (trimmed.equals(playlist.getName())) return RenameResult.DUPLICATE_NAME;
        }
        if (target == null) return RenameResult.NOT_FOUND;
        target.setName(trimmed);
        return RenameResult.RENAMED;
    }

    private static boolean sameSong(MusicInfo left, MusicInfo right) {
        if (left == null || right == null) return false;
        String leftSongmid = normalized(left.getSongmid());
        String rightSongmid = normalized(right.getSongmid());
        // songmid decides only when both sides have a non-blank value: for example, " 001 " and
        // "001" with equal sources match whatever their names. Otherwise source, name and singer
        // must all match after trimming.
        if (leftSongmid != null && rightSongmid != null) {
            return Objects.equals(normalized(left.getSource()), normalized(right.getSource()))
                    && leftSongmid.equals(rightSongmid);
        }
        return Objects.equals(normalized(left.getSource()), normalized(right.getSource()))
                && Objects.equals(normalized(left.getName()), normalized(right.getName()))
                && Objects.equals(normalized(left.getSinger()), normalized(right.getSinger()));
    }

    private static String normalized(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        // Blank strings become null, so blank and missing values compare as equal.
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static void replaceSnapshot(Playlist playlist, String source, String sourceListId,
                                        List<MusicInfo> songs) {
        // Copies the list, so later changes to the caller's list do not reorder the playlist's
        // songs; null becomes an empty list with a count of 0.
        List<MusicInfo> copy = songs == null ? new ArrayList<>() : new ArrayList<>(songs);
        playlist.setSource(source);
        playlist.setSourceListId(sourceListId);
        playlist.setSongs(copy);
        playlist.setSongCount(copy.size());
    }

    public enum RenameResult {
        RENAMED,
        NOT_FOUND,
        DUPLICATE_NAME,
        INVALID_NAME
    }
}
