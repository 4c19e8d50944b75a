/*
 * Flattens a MusicInfo into a Bundle of string extras that travel with a queued track. The lyric
 * URLs and source identifiers go under fixed keys. Readers must use these exact key names, so
 * renaming one here breaks them.
 */
package top.beldator.musictv.player.queue;

import android.os.Bundle;

import top.beldator.musictv.catalog.model.MusicInfo;

public final class PlaybackExtrasMapper {
    private PlaybackExtrasMapper() {
    }

    public static Bundle from(MusicInfo song) {
        Bundle extras = new Bundle();
        putString(extras, "song_id", song.getId());
        putString(extras, "source", song.getSource());
        putString(extras, "songmid", song.getSongmid());
        putString(extras, "pic_url", song.getPicUrl());
        putString(extras, "original_name", song.getName());
        putString(extras, "singer", song.getSinger());
        putString(extras, "hash", song.getHash());
        putString(extras, "interval", song.getInterval());
        putString(extras, "copyrightId", song.getCopyrightId());
        putString(extras, "albumId", song.getAlbumId());
        putString(extras, "lrcUrl", song.getLrcUrl());
        putString(extras, "mrcUrl", song.getMrcUrl());
        putString(extras, "trcUrl", song.getTrcUrl());
        return extras;
    }

    private static void putString(Bundle extras, String key, String value) {
        // Null fields are stored as an empty string. Every key is therefore always present, and a
        // reader of any key gets a non-null String.
        extras.putString(key, value == null ? "" : value);
    }
}
