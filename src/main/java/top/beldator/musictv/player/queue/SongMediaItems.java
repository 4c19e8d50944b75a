package top.beldator.musictv.player.queue;

import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.util.ArrayList;
import java.util.List;

import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.player.url.PlaybackUrlResolver;

/**
 * The one place a catalog song becomes a queue item for MusicService. The item's URI carries the
 * song's fields for PlaybackUrlResolver, which swaps it for a playable address when it loads.
 */
public final class SongMediaItems {
    private SongMediaItems() {
    }

    public static MediaItem from(MusicInfo song) {
        Bundle extras = PlaybackExtrasMapper.from(song);
        Uri.Builder uri = new Uri.Builder().scheme(PlaybackUrlResolver.SCHEME).authority("song");
        for (String key : extras.keySet()) {
            uri.appendQueryParameter(key, extras.getString(key));
        }
        // An empty pic_url leaves the artwork unset rather than parsing an empty URI.
        String picUrl = extras.getString("pic_url");
        // The media ID is "source:songmid", so two songs with the same source and songmid get the
        // same ID.
        return new MediaItem.Builder()
                .setMediaId(extras.getString("source") + ":" + extras.getString("songmid"))
                .setUri(uri.build())
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(song.getName())
                        .setArtist(song.getSinger())
                        .setArtworkUri(picUrl.isEmpty() ? null : Uri.parse(picUrl))
                        .setExtras(extras)
                        .build())
                .build();
    }

    public static List<MediaItem> fromAll(List<MusicInfo> songs) {
        List<MediaItem> items = new ArrayList<>();
        for (MusicInfo song : songs) {
            items.add(from(song));
        }
        return items;
    }
}
