/*
 * Loads ranking boards and a board's songs through LxApiService with Retrofit, then parses the raw
 * JSON bodies with Gson. Each load returns an Operation at once and later delivers exactly one
 * onSuccess or onFailure, or nothing if it was canceled first. enqueue links each Retrofit call to
 * an ActiveOperation whose synchronized complete() lets only the first outcome through. Callbacks
 * run on whatever thread Retrofit uses for its callbacks.
 */
package top.beldator.musictv.catalog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.RankingBoard;

public final class RankingCatalogActions {

    /**
     * Cancel after a result has been delivered does nothing.
     */
    public interface Operation {
        void cancel();
    }

    public interface Callback<T> {
        void onSuccess(T value);

        void onFailure(Failure failure);
    }

    /**
     * RESPONSE means a non-2xx status and BODY means a null body; both carry a null cause. PARSE
     * wraps any exception thrown while reading or parsing the body. TRANSPORT wraps Retrofit's
     * failure throwable.
     */
    public static final class Failure {
        public enum Kind {
            RESPONSE,
            BODY,
            PARSE,
            TRANSPORT
        }

        private final Kind kind;
        private final Throwable cause;

        Failure(Kind kind, Throwable cause) {
            this.kind = kind;
            this.cause = cause;
        }

        public Kind getKind() {
            return kind;
        }

        public Throwable getCause() {
            return cause;
        }
    }

    private final LxApiService apiService;
    /**
     * One shared Gson instance serves both parsers.
     */
    private final Gson gson = new Gson();

    public RankingCatalogActions(LxApiService apiService) {
        this.apiService = apiService;
    }

    public Operation loadBoards(String source, Callback<List<RankingBoard>> callback) {
        return enqueue(apiService.getLeaderboardBoards(source), callback, this::parseBoards);
    }

    /**
     * The third argument is always 1. The source is captured so that songs lacking one inherit it.
     */
    public Operation loadSongs(String source, String boardId, Callback<List<MusicInfo>> callback) {
        return enqueue(
                apiService.getLeaderboardList(source, boardId, 1),
                callback,
                json -> parseSongs(json, source)
        );
    }

    /**
     * Each entry must be an object with string id and name. A missing field throws, which enqueue
     * reports as PARSE, so one bad entry fails the whole list.
     */
    private List<RankingBoard> parseBoards(String json) {
        JsonArray list = list(json);
        List<RankingBoard> boards = new ArrayList<>(list.size());
        for (JsonElement element : list) {
            JsonObject board = element.getAsJsonObject();
            boards.add(new RankingBoard(
                    board.get("id").getAsString(),
                    board.get("name").getAsString()
            ));
        }
        return boards;
    }

    private List<MusicInfo> parseSongs(String json, String requestedSource) {
        JsonArray list = list(json);
        List<MusicInfo> songs = new ArrayList<>(list.size());
        for (JsonElement element : list) {
            MusicInfo song = gson.fromJson(element, MusicInfo.class);
            // A null or empty source is replaced by the requested one.
            if (song.getSource() == null || song.getSource().isEmpty()) {
                song.setSource(requestedSource);
            }
            songs.add(song);
        }
        return songs;
    }

    /**
     * A null root or a missing "list" gives an empty array, and so an empty result rather than a
     * failure. A "list" that is not an array throws and becomes PARSE.
     */
    private JsonArray list(String json) {
        JsonObject root = gson.fromJson(json, JsonObject.class);
        JsonArray list = root == null ? null : root.getAsJsonArray("list");
        return list == null ? new JsonArray() : list;
    }

    private interface Parser<T> {
        T parse(String json);
    }

    private <T> Operation enqueue(
            Call<ResponseBody> call,
            Callback<T> callback,
            Parser<T> parser
    ) {
        // The call is registered before enqueue, so a cancel issued right after return reaches the
        // in-flight call.
        ActiveOperation operation = new ActiveOperation();
        operation.setCall(call);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    fail(operation, callback, Failure.Kind.RESPONSE, null);
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    fail(operation, callback, Failure.Kind.BODY, null);
                    return;
                }
                try {
                    // body.string() reads the whole body, so an IOException while reading is also
                    // reported as PARSE.
                    succeed(operation, callback, parser.parse(body.string()));
                } catch (Exception error) {
                    fail(operation, callback, Failure.Kind.PARSE, error);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                fail(operation, callback, Failure.Kind.TRANSPORT, error);
            }
        });
        return operation;
    }

    private static <T> void succeed(ActiveOperation operation, Callback<T> callback, T value) {
        if (operation.complete()) {
            callback.onSuccess(value);
        }
    }

    private static void fail(
            ActiveOperation operation,
            Callback<?> callback,
            Failure.Kind kind,
            Throwable cause
    ) {
        if (operation.complete()) {
            callback.onFailure(new Failure(kind, cause));
        }
    }

    /**
     * canceled and complete only ever change from false to true, and at most one of them becomes
     * true. All access goes through this object's monitor, which lets Retrofit threads and the
     * canceling thread race safely.
     */
    private static final class ActiveOperation implements Operation {
        private Call<?> call;
        private boolean canceled;
        private boolean complete;

        /**
         * If cancel won the race, the new call is canceled at once instead of being stored.
         */
        synchronized void setCall(Call<?> call) {
            if (canceled || complete) {
                call.cancel();
            } else {
                this.call = call;
            }
        }

        /**
         * Returns true only for the first outcome. It drops the call reference, since there is
         * nothing left to cancel.
         */
        synchronized boolean complete() {
            if (canceled || complete) {
                return false;
            }
            complete = true;
            call = null;
            return true;
        }

        @Override
        public synchronized void cancel() {
            if (canceled || complete) {
                return;
            }
            // After this, any callback Retrofit still delivers for the call is swallowed by
            // complete().
            canceled = true;
            if (call != null) {
                call.cancel();
            }
            call = null;
        }
    }
}
