package top.beldator.musictv.catalog.direct;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import top.beldator.musictv.catalog.model.LyricInfo;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.Playlist;

/** One music platform's catalog, asked directly (DIRECT_SOURCE mode). */
public interface DirectPlatformCatalog {
    List<MusicInfo> search(String keyword, int page, int limit) throws IOException;

    /** {"list": [playlist, ...], "total", "limit", "page"} */
    JsonObject playlistList(String tagId, String sortId, int page) throws IOException;

    Playlist playlistDetail(String id, int page) throws IOException;

    List<MusicInfo> boardSongs(String id, int page) throws IOException;

    /** parameters: the song's fields ("name", "hash", "interval", "lrcUrl", ...). */
    LyricInfo lyric(Map<String, String> parameters) throws IOException;
}
