package top.beldator.musictv.catalog;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import top.beldator.musictv.catalog.model.ListData;
import top.beldator.musictv.catalog.model.LoginResponse;
import top.beldator.musictv.catalog.model.LyricInfo;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.Playlist;

/**
 * The music server's HTTP API. Catalog calls name a source ("kw", "kg", "tx", "wy", "mg"); account
 * calls carry the stored user name, password and token (a null one is left out).
 */
public interface LxApiService {

    /** {"list": ["keyword", ...]} */
    @GET("api/search/hot")
    Call<ResponseBody> getHotSearch(@Query("source") String source);

    @GET("api/search")
    Call<List<MusicInfo>> searchMusic(@Query("keyword") String keyword, @Query("source") String source,
                                      @Query("page") int page, @Query("limit") int limit);

    /** {"list": ["suggestion", ...]} */
    @GET("api/search/tip")
    Call<ResponseBody> tipSearch(@Query("keyword") String keyword, @Query("source") String source);

    /** {"list": [{"id", "name"}, ...]} */
    @GET("api/leaderboard/boards")
    Call<ResponseBody> getLeaderboardBoards(@Query("source") String source);

    /** {"list": [song, ...], "total", "page", "limit"} */
    @GET("api/leaderboard/list")
    Call<ResponseBody> getLeaderboardList(@Query("source") String source,
                                          @Query("boardId") String boardId, @Query("page") int page);

    /** Body: {"username", "password"}. */
    @POST("api/user/login")
    Call<LoginResponse> loginUser(@Body Map<String, String> body);

    /** {"list": [{"id", "name"}, ...]}: the playlist tags of a source. */
    @GET("api/songList/tags")
    Call<ResponseBody> getSongListTags(@Query("source") String source);

    /**
     * The playlist square of a source: {"list": [{"id", "name", "img", "desc", "author", "total",
     * "play_count", "source"}, ...], "total", "limit", "page"}. A null or empty tag lists them all;
     * sortId "hot" (or null) sorts by play count, "new" by newest.
     */
    @GET("api/songList/list")
    Call<ResponseBody> getSongList(@Query("source") String source, @Query("tagId") String tagId,
                                   @Query("sortId") String sortId, @Query("page") int page);

    @GET("api/songList/detail")
    Call<Playlist> getPlaylistDetail(@Query("source") String source, @Query("id") String id,
                                     @Query("page") int page);

    @GET("api/user/list")
    Call<ListData> getUserList(@Query("username") String username, @Query("password") String password,
                               @Header("x-user-token") String token);

    @POST("api/user/list")
    Call<ResponseBody> updateUserList(@Query("username") String username,
                                      @Query("password") String password,
                                      @Header("x-user-token") String token, @Body ListData data);

    /** Body: the song's fields ("source", "songmid", "name", "singer", "interval", "hash", ...). */
    @POST("api/lyric")
    Call<LyricInfo> getLyric(@Query("username") String username, @Query("password") String password,
                             @Header("x-user-token") String token, @Body Map<String, String> song);

    /**
     * The playback address of a song at a quality ("128k", "320k", "flac"):
     * {"url": "http://...", "type": "<quality served>"}; an unknown song answers 404.
     */
    @GET("api/music/url")
    Call<ResponseBody> getMusicUrl(@Query("source") String source, @Query("songmid") String songmid,
                                   @Query("quality") String quality);
}
