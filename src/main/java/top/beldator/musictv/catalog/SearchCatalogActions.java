/*
 * Runs two asynchronous catalog lookups through LxApiService: a hot-keyword list parsed by hand
 * from a raw JSON body, and a song search whose body Retrofit converts directly into MusicInfo
 * objects. Each lookup returns an Operation and delivers at most one result to its Callback. A
 * shared ActiveOperation guard decides whether a success, a failure or a cancel wins first.
 * Failure kinds follow the HTTP outcome: RESPONSE, BODY, PARSE or TRANSPORT.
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

public final class SearchCatalogActions {

    /**
     * Upper bound on keywords returned by parseHotSearch.
     */
    private static final int MAX_HOT_SEARCHES = 10;

    public interface Operation {
        void cancel();
    }

    public interface Callback<T> {
        void onSuccess(T value);

        void onFailure(Failure failure);
    }

    /**
     * Same kind mapping as the other catalog actions. The cause is null for RESPONSE and BODY.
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

    public SearchCatalogActions(LxApiService apiService) {
        this.apiService = apiService;
    }

    public Operation loadHotSearch(String source, Callback<List<String>> callback) {
        ActiveOperation operation = new ActiveOperation();
        // Built and registered with the operation before enqueue, so cancel can reach it from the
        // moment the method returns.
        Call<ResponseBody> call = apiService.getHotSearch(source);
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
                    // Any exception from reading or parsing the body, including an IOException, is
                    // reported as PARSE.
                    succeed(operation, callback, parseHotSearch(body.string()));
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

    public Operation search(
            String keyword,
            String source,
            int page,
            int limit,
            Callback<List<MusicInfo>> callback
    ) {
        ActiveOperation operation = new ActiveOperation();
        // Retrofit's converter produces the list, so a body it cannot read arrives in onFailure
        // and is reported as TRANSPORT rather than PARSE.
        Call<List<MusicInfo>> call = apiService.searchMusic(keyword, source, page, limit);
        operation.setCall(call);
        call.enqueue(new retrofit2.Callback<List<MusicInfo>>() {
            @Override
            public void onResponse(
                    Call<List<MusicInfo>> call,
                    Response<List<MusicInfo>> response
            ) {
                if (!response.isSuccessful()) {
                    fail(operation, callback, Failure.Kind.RESPONSE, null);
                    return;
                }
                // A successful status with an empty body gives a null body and is reported as
                // BODY.
                if (response.body() == null) {
                    fail(operation, callback, Failure.Kind.BODY, null);
                    return;
                }
                succeed(operation, callback, response.body());
            }

            @Override
            public void onFailure(Call<List<MusicInfo>> call, Throwable error) {
                fail(operation, callback, Failure.Kind.TRANSPORT, error);
            }
        });
        return operation;
    }

    /**
     * Root and "list" handling: a missing root or list gives an empty result, and a non-object
     * root throws and is reported as PARSE.
     */
    private static List<String> parseHotSearch(String json) {
        JsonObject root = new Gson().fromJson(json, JsonObject.class);
        JsonArray list = root == null ? null : root.getAsJsonArray("list");
        List<String> keywords = new ArrayList<>();
        if (list == null) {
            return keywords;
        }
        for (JsonElement item : list) {
            // Stops once ten keywords are collected.
            if (keywords.size() == MAX_HOT_SEARCHES) {
                break;
            }
            // Only string entries are kept, and skipped entries do not count toward the limit. For
            // example, ["a", 5, {"k":1}, "b"] gives ["a", "b"].
            if (item != null
                    && item.isJsonPrimitive()
                    && item.getAsJsonPrimitive().isString()) {
                keywords.add(item.getAsString());
            }
        }
        return keywords;
    }

    /**
     * Delivers the value only if complete() says no cancel or earlier outcome came first.
     */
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
     * Same guard as in the other catalog actions: the flags only go from false to true, and every
     * method holds the monitor.
     */
    private static final class ActiveOperation implements Operation {
        private Call<?> call;
        private boolean canceled;
        private boolean complete;

        synchronized void setCall(Call<?> call) {
            // Covers a cancel that happens before the call is attached.
            if (canceled || complete) {
                call.cancel();
            } else {
                this.call = call;
            }
        }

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
            // canceled is set before the call is canceled, so the failure Retrofit reports for the
            // canceled call is dropped.
            canceled = true;
            if (call != null) {
                call.cancel();
            }
            call = null;
        }
    }
}
