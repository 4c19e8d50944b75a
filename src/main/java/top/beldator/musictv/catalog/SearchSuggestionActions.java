/*
 * Fetches search suggestions for a keyword through LxApiService and delivers at most eight string
 * entries, or one failure, to a Callback. Each load returns an Operation that can be canceled and,
 * unlike the other catalog actions, queried with isCanceled. The JSON body may be a bare array or
 * an object with a "list" array. A synchronized ActiveOperation ensures that only the first
 * outcome is delivered and nothing is delivered after a cancel.
 */
package top.beldator.musictv.catalog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public final class SearchSuggestionActions {

    /**
     * Upper bound on suggestions returned per load.
     */
    private static final int MAX_SUGGESTIONS = 8;

    public interface Operation {
        void cancel();

        boolean isCanceled();
    }

    public interface Callback {
        void onSuccess(List<String> suggestions);

        void onFailure(Failure failure);
    }

    /**
     * Here BODY also covers an IOException while reading the body, not just a null body. PARSE
     * covers runtime errors from Gson or from the shape checks in parse.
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

    public SearchSuggestionActions(LxApiService apiService) {
        this.apiService = apiService;
    }

    public Operation load(String keyword, String source, Callback callback) {
        ActiveOperation operation = new ActiveOperation();
        Call<ResponseBody> call = apiService.tipSearch(keyword, source);
        // Registering the call first means a cancel right after load returns also cancels the
        // network call.
        operation.setCall(call);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A canceled load returns here without reading the body. complete() would drop the
                // result anyway.
                if (operation.isCanceled()) {
                    return;
                }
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
                    // The catches are split so that read errors and shape errors are reported as
                    // different kinds.
                    succeed(operation, callback, parse(body.string()));
                } catch (IOException error) {
                    fail(operation, callback, Failure.Kind.BODY, error);
                } catch (RuntimeException error) {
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

    /**
     * Accepts ["a","b"] or {"list":["a","b"]}. Any other shape, or a missing or non-array list,
     * throws IllegalArgumentException and is reported as PARSE.
     */
    private static List<String> parse(String json) {
        JsonElement root = new Gson().fromJson(json, JsonElement.class);
        JsonArray entries;
        if (root != null && root.isJsonArray()) {
            entries = root.getAsJsonArray();
        } else if (root != null && root.isJsonObject()) {
            JsonElement list = root.getAsJsonObject().get("list");
            if (list == null || !list.isJsonArray()) {
                throw new IllegalArgumentException("Suggestion response has no list array");
            }
            entries = list.getAsJsonArray();
        } else {
            throw new IllegalArgumentException("Suggestion response is not an array or object");
        }

        // Capacity is the smaller of the entry count and eight. For example, 3 entries give 3, and
        // 20 entries give 8.
        List<String> suggestions = new ArrayList<>(Math.min(entries.size(), MAX_SUGGESTIONS));
        for (JsonElement entry : entries) {
            if (suggestions.size() == MAX_SUGGESTIONS) {
                break;
            }
            // Non-string entries are skipped without counting toward the limit.
            if (entry != null
                    && entry.isJsonPrimitive()
                    && entry.getAsJsonPrimitive().isString()) {
                suggestions.add(entry.getAsString());
            }
        }
        return suggestions;
    }

    private static void succeed(
            ActiveOperation operation,
            Callback callback,
            List<String> suggestions
    ) {
        // complete() returns false after a cancel or an earlier outcome, so the callback is
        // skipped.
        if (operation.complete()) {
            callback.onSuccess(suggestions);
        }
    }

    private static void fail(
            ActiveOperation operation,
            Callback callback,
            Failure.Kind kind,
            Throwable cause
    ) {
        if (operation.complete()) {
            callback.onFailure(new Failure(kind, cause));
        }
    }

    /**
     * Both flags only go from false to true. Every method holds the monitor, so isCanceled sees a
     * cancel made on another thread.
     */
    private static final class ActiveOperation implements Operation {
        private Call<?> call;
        private boolean canceled;
        private boolean complete;

        synchronized void setCall(Call<?> call) {
            // A cancel that arrived before the call was attached cancels the call at once.
            if (canceled || complete) {
                call.cancel();
            } else {
                this.call = call;
            }
        }

        /**
         * The first caller wins and clears the call reference. Later callers and a canceled
         * operation get false.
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
            // Set before cancelling the call, so the failure Retrofit reports for it is dropped by
            // complete().
            canceled = true;
            if (call != null) {
                call.cancel();
            }
            call = null;
        }

        @Override
        public synchronized boolean isCanceled() {
            return canceled;
        }
    }
}
