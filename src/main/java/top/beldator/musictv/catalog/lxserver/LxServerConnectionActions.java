/*
 * Checks an LX server address by sending one asynchronous Retrofit request and reporting the
 * result through a Callback. It returns an Operation the caller can cancel. When both username and
 * password are non-empty, it posts them to the login endpoint and reports the returned token.
 * Otherwise it requests the "wy" song list tags and, on a 2xx reply, hands the caller's current
 * token back unchanged. The caller and the enqueued Retrofit callback share one ActiveOperation,
 * whose synchronized flags let at most one of onSuccess or onFailure run, and neither once the
 * operation is canceled.
 */
package top.beldator.musictv.catalog.lxserver;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.model.LoginResponse;

public final class LxServerConnectionActions {
    /**
     * Turns the raw server URL into an API service; the package-private constructor lets a caller
     * supply any factory instead of the Retrofit one.
     */
    private final ServiceFactory serviceFactory;

    public LxServerConnectionActions(@NonNull Context context) {
        this(serverUrl -> LxRetrofitClient.createApiService(context, serverUrl));
    }

    LxServerConnectionActions(@NonNull ServiceFactory serviceFactory) {
        this.serviceFactory = serviceFactory;
    }

    @NonNull
    public Operation connect(@Nullable String rawUrl,
                             @NonNull String username,
                             @NonNull String password,
                             @Nullable String currentToken,
                             @NonNull Callback callback) {
        ActiveOperation operation = new ActiveOperation();
        LxApiService apiService;
        // A RuntimeException from the factory, such as for an unusable address, is reported
        // synchronously before connect returns, so the returned operation is already complete and
        // cancel() does nothing.
        try {
            apiService = serviceFactory.create(rawUrl);
        } catch (RuntimeException exception) {
            fail(operation, callback, exception.getMessage());
            return operation;
        }

        // Login runs only when both fields are non-empty; for example, username "a" with an empty
        // password takes the public tags check instead.
        if (!username.isEmpty() && !password.isEmpty()) {
            Map<String, String> body = new HashMap<>();
            body.put("username", username);
            body.put("password", password);
            Call<LoginResponse> call = apiService.loginUser(body);
            // Stored before enqueue so that a later cancel() can abort the in-flight request.
            operation.setCall(call);
            call.enqueue(new retrofit2.Callback<LoginResponse>() {
                @Override
                public void onResponse(@NonNull Call<LoginResponse> call,
                                       @NonNull Response<LoginResponse> response) {
                    // Any non-2xx status fails without reading the body, for example "服务器返回 HTTP
                    // 401".
                    if (!response.isSuccessful()) {
                        fail(operation, callback, "服务器返回 HTTP " + response.code());
                        return;
                    }
                    LoginResponse body = response.body();
                    if (body != null && body.isSuccess()) {
                        succeed(operation, callback, body.getToken(), "登录成功");
                    } else {
                        // A null body or a blank server message falls back to the generic
                        // wrong-credentials text.
                        String serverMessage = body == null ? null : body.getMessage();
                        fail(operation, callback, serverMessage == null || serverMessage.trim().isEmpty()
                                ? "用户名或密码错误" : serverMessage);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<LoginResponse> call,
                                      @NonNull Throwable throwable) {
                    fail(operation, callback, failureMessage(throwable));
                }
            });
        } else {
            Call<ResponseBody> call = apiService.getSongListTags("wy");
            operation.setCall(call);
            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call,
                                       @NonNull Response<ResponseBody> response) {
                    if (!response.isSuccessful()) {
                        fail(operation, callback, "服务器返回 HTTP " + response.code());
                        return;
                    }
                    // Reachability alone counts as success, so the token passed back is whatever
                    // the caller already had, possibly null.
                    succeed(operation, callback, currentToken, "服务器连接成功，将使用公共功能");
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call,
                                      @NonNull Throwable throwable) {
                    fail(operation, callback, failureMessage(throwable));
                }
            });
        }
        return operation;
    }

    /**
     * Used by both request kinds to turn a Retrofit failure into text the user can read.
     */
    @NonNull
    static String failureMessage(@Nullable Throwable throwable) {
        // Timeouts arrive here as InterruptedIOException or a subclass such as
        // SocketTimeoutException, including OkHttp's whole-call timeout.
        if (throwable instanceof InterruptedIOException) {
            return "连接超时，请检查地址和网络";
        }
        String message = throwable == null ? null : throwable.getMessage();
        // A null throwable, or one with a blank message, maps to the generic unreachable text.
        return message == null || message.trim().isEmpty() ? "无法访问服务器" : message;
    }

    private static void succeed(@NonNull ActiveOperation operation,
                                @NonNull Callback callback,
                                @Nullable String token,
                                @NonNull String message) {
        // complete() returns false after an earlier result or a cancel, so late Retrofit callbacks
        // are silently dropped.
        if (operation.complete()) {
            callback.onSuccess(token, message);
        }
    }

    private static void fail(@NonNull ActiveOperation operation,
                             @NonNull Callback callback,
                             @Nullable String message) {
        if (operation.complete()) {
            callback.onFailure(message);
        }
    }

    public interface Operation {
        void cancel();
    }

    public interface Callback {
        void onSuccess(@Nullable String token, @NonNull String message);
        void onFailure(@Nullable String error);
    }

    interface ServiceFactory {
        @NonNull
        LxApiService create(@Nullable String rawUrl);
    }

    // Lets the callback fire at most once and cancels the pending call when the operation is canceled.
    private static final class ActiveOperation implements Operation {
        /**
         * Guarded by this object's lock, like both flags, because cancel() and the network
         * callbacks can run on different threads.
         */
        private Call<?> call;
        private boolean complete;
        private boolean canceled;

        /**
         * If the operation has already finished or been canceled, the new call is canceled at once
         * instead of being kept.
         */
        synchronized void setCall(@NonNull Call<?> call) {
            if (canceled || complete) {
                call.cancel();
                return;
            }
            this.call = call;
        }

        synchronized boolean complete() {
            if (canceled || complete) return false;
            complete = true;
            // Drops the call reference, since a finished operation never needs to cancel it.
            call = null;
            return true;
        }

        @Override
        public synchronized void cancel() {
            // Canceling after completion is a no-op, so a delivered result is never followed by a
            // cancel of its call.
            if (canceled || complete) return;
            canceled = true;
            Call<?> activeCall = call;
            if (activeCall != null) activeCall.cancel();
            call = null;
        }
    }
}
