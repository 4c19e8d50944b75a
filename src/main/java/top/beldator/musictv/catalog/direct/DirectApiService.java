/*
 * Answers every LxApiService call on the device, with no server. Each call wraps its work in a
 * DirectCall, which runs it either on execute or on the shared thread pool. Catalog calls pick the
 * kg or mg catalog by source, and results typed as ResponseBody are built as JSON with Gson.
 * Library calls go through the localLibrary DAO of one Room database, which every instance shares
 * through the static database and databaseOwner pair. Calls with no direct counterpart return a
 * DirectCall that throws an IOException once run.
 */
package top.beldator.musictv.catalog.direct;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.room.Room;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Timeout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.direct.kg.KgCatalog;
import top.beldator.musictv.catalog.direct.mg.MgCatalog;
import top.beldator.musictv.catalog.model.ListData;
import top.beldator.musictv.catalog.model.LoginResponse;
import top.beldator.musictv.catalog.model.LyricInfo;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.Playlist;
import top.beldator.musictv.local.LocalLibraryEntity;
import top.beldator.musictv.local.MugglesDatabase;

/**
 * DIRECT_SOURCE mode's LxApiService: catalog calls go to the platform catalog of their source
 * ("kg", "mg"), the user's library is the JSON row of the on-device database. A call nothing here
 * can answer fails through its Call.
 */
public final class DirectApiService implements LxApiService {
    private static final Gson GSON = new Gson();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Shared by every enqueued DirectCall: a cached pool starts a thread for each concurrent call
     * and reuses idle ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /** Each platform's boards (id, name): the platforms have no call that lists them. */
    private static final String[][] KG_BOARDS = {{"8888", "酷狗TOP500"}, {"23784", "新歌榜"}};
    private static final String[][] MG_BOARDS = {{"27186466", "热歌榜"}, {"27553319", "尖叫新歌榜"}};
    /**
     * Read and replaced only inside the synchronized database() method, which rebuilds it when a
     * different application context asks.
     */
    private static MugglesDatabase database;
    private static Context databaseOwner;

    private final MugglesDatabase db;
    private final DirectPlatformCatalog kg;
    private final DirectPlatformCatalog mg;

    public DirectApiService(Context context) {
        // One transport per service, shared by both catalogs; its OkHttp client is static, so
        // every transport uses the same client.
        DirectHttpTransport transport = new DirectHttpTransport();
        this.db = database(context);
        this.kg = new KgCatalog(transport);
        this.mg = new MgCatalog(transport);
    }

    /** One database per process (per Application; a test host starts a new one per test). */
    private static synchronized MugglesDatabase database(Context context) {
        // Keying on the application context lets any activity or service of the same app get the
        // same database.
        Context owner = context.getApplicationContext();
        // A different owner, such as a new Application in a test host, replaces the cached
        // database.
        if (database == null || databaseOwner != owner) {
            database = Room.databaseBuilder(owner, MugglesDatabase.class, "muggles.db").build();
            databaseOwner = owner;
        }
        return database;
    }

    private interface Work<T> {
        T run() throws IOException;
    }

    /**
     * Only "kg" and "mg" have catalogs. Any other source, null included, fails with an IOException
     * when the call runs, not when it is created.
     */
    private DirectPlatformCatalog catalog(String source) throws IOException {
        if ("kg".equals(source)) return kg;
        if ("mg".equals(source)) return mg;
        throw new IOException("直连模式不支持音源: " + source);
    }

    /**
     * The failure surfaces from execute or through onFailure, so callers handle it like any
     * network error.
     */
    private static <T> Call<T> unsupported(String what) {
        return new DirectCall<>(() -> {
            throw new IOException("直连模式不支持" + what);
        });
    }

    private static ResponseBody json(Object value) {
        return ResponseBody.create(GSON.toJson(value), JSON);
    }

    @Override
    public Call<ResponseBody> getHotSearch(String source) {
        return unsupported("热搜");
    }

    @Override
    public Call<List<MusicInfo>> searchMusic(String keyword, String source, int page, int limit) {
        return new DirectCall<>(() -> catalog(source).search(keyword, page, limit));
    }

    @Override
    public Call<ResponseBody> tipSearch(String keyword, String source) {
        return unsupported("搜索建议");
    }

    @Override
    public Call<ResponseBody> getLeaderboardBoards(String source) {
        return new DirectCall<>(() -> {
            JsonArray list = new JsonArray();
            // catalog(source) rejects other sources first, so the else branch only ever serves
            // "mg".
            for (String[] board : catalog(source) == kg ? KG_BOARDS : MG_BOARDS) {
                JsonObject item = new JsonObject();
                item.addProperty("id", board[0]);
                item.addProperty("name", board[1]);
                list.add(item);
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            return json(result);
        });
    }

    @Override
    public Call<ResponseBody> getLeaderboardList(String source, String boardId, int page) {
        return new DirectCall<>(() -> {
            JsonObject result = new JsonObject();
            // Only "list" is filled; no total, page or limit come with it.
            result.add("list", GSON.toJsonTree(catalog(source).boardSongs(boardId, page)));
            return json(result);
        });
    }

    @Override
    public Call<LoginResponse> loginUser(Map<String, String> body) {
        return unsupported("登录");
    }

    @Override
    public Call<ResponseBody> getSongListTags(String source) {
        return unsupported("歌单标签");
    }

    @Override
    public Call<ResponseBody> getSongList(String source, String tagId, String sortId, int page) {
        return new DirectCall<>(() -> json(catalog(source).playlistList(tagId, sortId, page)));
    }

    @Override
    public Call<Playlist> getPlaylistDetail(String source, String id, int page) {
        return new DirectCall<>(() -> catalog(source).playlistDetail(id, page));
    }

    @Override
    public Call<ListData> getUserList(String username, String password, String token) {
        return new DirectCall<>(() -> {
            LocalLibraryEntity row = db.localLibrary().get();
            // No row yet, a null JSON column, or JSON that parses to null all yield an empty
            // ListData, so the response body is never null.
            ListData data = row == null || row.json == null ? null : GSON.fromJson(row.json, ListData.class);
            return data == null ? new ListData() : data;
        });
    }

    @Override
    public Call<ResponseBody> updateUserList(String username, String password, String token,
                                             ListData data) {
        return new DirectCall<>(() -> {
            LocalLibraryEntity row = new LocalLibraryEntity();
            // Always id 1, the single row the library lives in. Username, password and token are
            // ignored in this mode.
            row.id = 1;
            row.json = GSON.toJson(data);
            // The answer echoes this timestamp as {"updatedAt": millis}.
            row.updatedAt = System.currentTimeMillis();
            db.localLibrary().put(row);
            JsonObject result = new JsonObject();
            result.addProperty("updatedAt", row.updatedAt);
            return json(result);
        });
    }

    @Override
    public Call<LyricInfo> getLyric(String username, String password, String token,
                                    Map<String, String> song) {
        // The catalog is chosen by the song map's "source" entry, so a song without one fails like
        // an unsupported source.
        return new DirectCall<>(() -> catalog(song.get("source")).lyric(song));
    }

    @Override
    public Call<ResponseBody> getMusicUrl(String source, String songmid, String quality) {
        return unsupported("播放地址");
    }

    /**
     * Runs its work once, on the caller's thread (execute) or in the background with the outcome
     * on the main thread (enqueue), as Retrofit does on Android.
     */
    private static final class DirectCall<T> implements Call<T> {
        private final Work<T> work;
        /**
         * Volatile because cancel may be called from any thread while the pool thread and the main
         * thread read canceled.
         */
        private volatile boolean executed;
        private volatile boolean canceled;

        DirectCall(Work<T> work) {
            this.work = work;
        }

        @Override
        public Response<T> execute() throws IOException {
            start();
            return run();
        }

        @Override
        public void enqueue(Callback<T> callback) {
            start();
            EXECUTOR.execute(() -> {
                Response<T> response = null;
                Throwable failure = null;
                try {
                    // Catches Throwable so that runtime errors from the catalogs reach onFailure
                    // instead of ending the pool thread's task unreported.
                    response = run();
                } catch (Throwable error) {
                    failure = error;
                }
                // Copied into effectively final locals so the main-thread lambda can capture them.
                Response<T> result = response;
                Throwable error = failure;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Checked again on the main thread. A cancel that lands while the work runs
                    // still turns a finished result into onFailure("Canceled").
                    if (canceled) {
                        callback.onFailure(this, new IOException("Canceled"));
                    } else if (error != null) {
                        callback.onFailure(this, error);
                    } else {
                        callback.onResponse(this, result);
                    }
                });
            });
        }

        private Response<T> run() throws IOException {
            // A call canceled before it starts never runs its work.
            if (canceled) throw new IOException("Canceled");
            return Response.success(work.run());
        }

        /**
         * Synchronized so that when execute and enqueue race, only one proceeds. Any second use
         * throws IllegalStateException, as Retrofit's calls do.
         */
        private synchronized void start() {
            if (executed) throw new IllegalStateException("Already executed.");
            executed = true;
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<T> clone() {
            // Shares the work but not the flags, so a used or canceled call can run again through
            // its clone.
            return new DirectCall<>(work);
        }

        @Override
        public Request request() {
            // This call has no HTTP request of its own; callers reading request() get a fixed
            // localhost URL.
            return new Request.Builder().url("http://localhost/").build();
        }

        @Override
        public Timeout timeout() {
            // No timeout is applied here; the only limits are the transport's connect and read
            // timeouts.
            return Timeout.NONE;
        }
    }
}
