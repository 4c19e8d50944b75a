/*
 * Carries a prepared import from prepare to commit: the source reference, an optional local
 * playlist id, display metadata, the reported song count and the importable songs. The song list
 * is copied and wrapped as unmodifiable. withExistingPlaylist returns a new instance instead of
 * changing this one.
 */
package top.beldator.musictv.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import top.beldator.musictv.catalog.PlaylistReference;
import top.beldator.musictv.catalog.model.MusicInfo;

/** Immutable validated preview for one external playlist plus its staged identity. */
public final class PlaylistImportPreview {

    private final PlaylistReference reference;
    private final String localPlaylistId;
    private final String name;
    private final String coverUrl;
    private final String description;
    private final String creator;
    private final int originalCount;
    private final List<MusicInfo> songs;

    public PlaylistImportPreview(
            PlaylistReference reference,
            String localPlaylistId,
            String name,
            String coverUrl,
            String description,
            String creator,
            int originalCount,
            List<MusicInfo> songs) {
        this.reference = reference;
        this.localPlaylistId = localPlaylistId;
        this.name = name;
        this.coverUrl = coverUrl;
        this.description = description;
        this.creator = creator;
        // Never below the number of songs. For example, a reported count of 0 with 5 songs stores
        // 5, so the skipped count is 0.
        this.originalCount = Math.max(originalCount, songs == null ? 0 : songs.size());
        // A null list becomes empty. The copy means later changes to the caller's list do not
        // affect the preview.
        this.songs = Collections.unmodifiableList(songs == null ? new ArrayList<>() : new ArrayList<>(songs));
    }

    public PlaylistReference getReference() {
        return reference;
    }

    public String getLocalPlaylistId() {
        return localPlaylistId;
    }

    /**
     * True only after withExistingPlaylist has supplied a non-null id.
     */
    public boolean isRefresh() {
        return localPlaylistId != null;
    }

    public String getName() {
        return name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getCreator() {
        return creator;
    }

    public int getOriginalCount() {
        return originalCount;
    }

    public List<MusicInfo> getSongs() {
        return songs;
    }

    public int getImportableCount() {
        return songs.size();
    }

    /**
     * Example: 250 reported and 240 songs gives 10. The result is never negative.
     */
    public int getSkippedCount() {
        return Math.max(0, originalCount - songs.size());
    }

    /**
     * Keeps the songs, count, cover, description and creator. It swaps in the existing playlist's
     * id and name.
     */
    public PlaylistImportPreview withExistingPlaylist(String existingId, String existingName) {
        return new PlaylistImportPreview(
                reference,
                existingId,
                existingName,
                coverUrl,
                description,
                creator,
                originalCount,
                songs);
    }
}
