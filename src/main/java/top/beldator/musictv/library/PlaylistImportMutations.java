/*
 * Finds and updates imported playlists inside a user-list snapshot. findBySourceIdentity matches
 * on source and source list id. apply reuses that match or appends a new playlist, then overwrites
 * its content from the preview and stamps it with the current time. apply changes the given
 * ListData in place, and the caller writes that list back whole.
 */
package top.beldator.musictv.library;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import top.beldator.musictv.catalog.PlaylistReference;
import top.beldator.musictv.catalog.model.ListData;
import top.beldator.musictv.catalog.model.Playlist;

/** Playlist mutations applied to a fresh server snapshot. */
public final class PlaylistImportMutations {

    private PlaylistImportMutations() {}

    /**
     * Returns the first match and skips null entries. Objects.equals lets two null ids match each
     * other.
     */
    public static Playlist findBySourceIdentity(List<Playlist> playlists, PlaylistReference reference) {
        if (playlists == null || reference == null) return null;
        for (Playlist playlist : playlists) {
            if (playlist == null) continue;
            if (Objects.equals(reference.getSource(), playlist.getSource())
                    && Objects.equals(reference.getSourceListId(), playlist.getSourceListId())) {
                return playlist;
            }
        }
        return null;
    }

    /**
     * Applies a preview to a caller-owned ListData. Existing identity wins; a
     * newly created playlist always receives a fresh application-local id.
     */
    public static Playlist apply(ListData data, PlaylistImportPreview preview) {
        if (data == null || preview == null || preview.getSongs().isEmpty()) return null;
        List<Playlist> playlists = data.getUserList();
        // Creates the list when it is absent, so a new playlist has a place to go.
        if (playlists == null) {
            playlists = new ArrayList<>();
            data.setUserList(playlists);
        }

        Playlist target = findBySourceIdentity(playlists, preview.getReference());
        // Only a new playlist gets a name from the preview, plus an id of "playlist_" and a random
        // UUID. A matched playlist keeps its own id and name.
        if (target == null) {
            target = new Playlist();
            target.setId("playlist_" + UUID.randomUUID().toString());
            target.setName(preview.getName());
            playlists.add(target);
        }

        replaceSourceSnapshot(target, preview);
        return target;
    }

    /**
     * Overwrites songs, count, cover, description and creator with the preview's values. Nothing
     * is merged with the old songs.
     */
    private static void replaceSourceSnapshot(Playlist target, PlaylistImportPreview preview) {
        target.setSource(preview.getReference().getSource());
        target.setSourceListId(preview.getReference().getSourceListId());
        target.setSongs(new ArrayList<>(preview.getSongs()));
        target.setSongCount(preview.getSongs().size());
        target.setPicUrl(preview.getCoverUrl());
        target.setDesc(preview.getDescription());
        target.setCreator(preview.getCreator());
        // The reconciliation read in PlaylistImportActions compares this timestamp to recognize
        // its own write.
        target.setLocationUpdateTime(System.currentTimeMillis());
    }
}
