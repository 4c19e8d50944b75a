/*
 * Reads the account's whole playlist library from the API, changes it in memory and writes the
 * whole library back, reporting each outcome through typed callbacks. Each public action starts a
 * chain of Retrofit calls and returns an Operation at once. That Operation is an ActiveOperation,
 * which tracks whichever call is in flight so that cancel stops the current step. Failed reads,
 * HTTP errors, transport errors and rejected changes all end in a Failure with a Kind. Final
 * results go through succeed, fail or failCollect, which first call ActiveOperation.complete, so
 * an operation reports at most one final result and none once it has been canceled.
 */
package top.beldator.musictv.library;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.model.ListData;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.Playlist;

/**
 * Holds only the credentials that every request passes; no per-action state lives here, so each
 * action keeps its own state in its own ActiveOperation.
 */
public final class PlaylistActions {

    /**
     * Handle that every public action returns; as ActiveOperation implements it, cancel does
     * nothing once the operation has ended, so it is harmless to call twice or after a result.
     */
    public interface Operation {
        void cancel();
        boolean isCanceled();
    }

    /**
     * At most one of these methods fires per operation, and neither fires once cancel has won the
     * race.
     */
    public interface Callback<T> {
        void onSuccess(T value);
        void onFailure(Failure failure);
    }

    /**
     * Resumes a collect that found an existing playlist with the same name; only the first call
     * after onOverwriteRequired does anything, and none does after cancel.
     */
    public interface OverwriteConfirmation {
        void confirm();
    }

    /**
     * onCreated and onOverwritten are the two success outcomes. onOverwriteRequired is only a
     * pause: no request runs until the confirmation is used or the operation is canceled.
     */
    public interface CollectCallback {
        void onCreated();
        void onOverwriteRequired(OverwriteConfirmation confirmation);
        void onOverwritten();
        void onFailure(Failure failure);
    }

    /**
     * Built from the target playlist after its song was prepended, so it reports the count as it
     * is after the change.
     */
    public static final class AddResult {
        private final String playlistName;
        private final int songCount;

        AddResult(String playlistName, int songCount) {
            this.playlistName = playlistName;
            this.songCount = songCount;
        }

        public String getPlaylistName() { return playlistName; }
        public int getSongCount() { return songCount; }
    }

    public static final class FavoriteResult {
        private final boolean favorite;

        FavoriteResult(boolean favorite) {
            this.favorite = favorite;
        }

        public boolean isFavorite() { return favorite; }
    }

    /**
     * playlistName is null for a delete and is the trimmed new name for a rename.
     */
    public static final class PlaylistChangeResult {
        private final String playlistId;
        private final String playlistName;

        PlaylistChangeResult(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        public String getPlaylistId() { return playlistId; }
        public String getPlaylistName() { return playlistName; }
    }

    /**
     * cause is non-null only for TRANSPORT, which carries the Throwable that Retrofit reported;
     * every other kind is created with a null cause.
     */
    public static final class Failure {
        public enum Kind {
            READ_RESPONSE,
            DETAIL_RESPONSE,
            NO_PLAYLISTS,
            TARGET_NOT_FOUND,
            DUPLICATE_SONG,
            DUPLICATE_NAME,
            INVALID_NAME,
            WRITE_RESPONSE,
            TRANSPORT
        }

        private final Kind kind;
        private final Throwable cause;

        Failure(Kind kind, Throwable cause) {
            this.kind = kind;
            this.cause = cause;
        }

        public Kind getKind() { return kind; }
        public Throwable getCause() { return cause; }
    }

    /**
     * A false return means the song was not added, and addSong reports that as DUPLICATE_SONG
     * without writing.
     */
    private interface SongMutation {
        boolean prepend(Playlist target, MusicInfo song);
    }

    /**
     * Outcome of an in-memory change: failure is null on success and value is null on failure, and
     * mutateLibrary checks failure alone to decide whether to write.
     */
    private static final class Mutation<T> {
        private final T value;
        private final Failure.Kind failure;

        private Mutation(T value, Failure.Kind failure) {
            this.value = value;
            this.failure = failure;
        }

        static <T> Mutation<T> success(T value) {
            return new Mutation<>(value, null);
        }

        static <T> Mutation<T> failure(Failure.Kind kind) {
            return new Mutation<>(null, kind);
        }
    }

    /**
     * Changes the fetched ListData in place; mutateLibrary then sends that same object as the
     * write body, so the changes made here are what gets saved.
     */
    private interface LibraryMutation<T> {
        Mutation<T> apply(ListData data);
    }

    /**
     * Shared by the caller's cancel and the network callbacks, so every method locks the instance.
     * canceled and complete are terminal: once either is set, no further call is tracked and no
     * result is delivered.
     */
    private static final class ActiveOperation implements Operation {
        private Call<?> current;
        private boolean canceled;
        private boolean complete;
        /**
         * True only between awaitingConfirmation and the first beginConfirmation that follows it.
         */
        private boolean confirmationPending;

        /**
         * Registers the next call in the chain so that cancel can reach it; if the operation has
         * already ended, the new call is canceled at once and false tells the caller not to
         * enqueue it.
         */
        synchronized boolean replace(Call<?> call) {
            if (canceled || complete) {
                call.cancel();
                return false;
            }
            current = call;
            return true;
        }

        /**
         * Claims the right to deliver the final result: only the first caller gets true, and
         * nobody does after cancel, which is how duplicate or late callbacks are dropped.
         */
        synchronized boolean complete() {
            if (canceled || complete) return false;
            complete = true;
            current = null;
            return true;
        }

        /**
         * Enters the overwrite pause with no call in flight; false means the operation was
         * canceled or has ended, so the prompt must not be shown.
         */
        synchronized boolean awaitingConfirmation() {
            if (canceled || complete) return false;
            current = null;
            confirmationPending = true;
            return true;
        }

        /**
         * Uses up the pending confirmation, so a second confirm, or a confirm after cancel,
         * returns false.
         */
        synchronized boolean beginConfirmation() {
            if (canceled || complete || !confirmationPending) return false;
            confirmationPending = false;
            return true;
        }

        /**
         * Cancelling a call that is in flight makes Retrofit report it through onFailure; fail
         * then finds canceled set, complete returns false, and the caller hears nothing.
         */
        @Override
        public synchronized void cancel() {
            if (canceled || complete) return;
            canceled = true;
            if (current != null) current.cancel();
            current = null;
        }

        @Override
        public synchronized boolean isCanceled() {
            return canceled;
        }
    }

    private final LxApiService apiService;
    private final String username;
    private final String password;
    private final String token;

    public PlaylistActions(LxApiService apiService, String username, String password, String token) {
        this.apiService = apiService;
        this.username = username;
        this.password = password;
        this.token = token;
    }

    /**
     * Returns the playlist names in stored order; a missing or empty list is reported as
     * NO_PLAYLISTS, never as an empty success.
     */
    public Operation loadChoices(Callback<List<String>> callback) {
        return loadData(new Callback<ListData>() {
            @Override
            public void onSuccess(ListData data) {
                List<Playlist> playlists = data.getUserList();
                if (playlists == null || playlists.isEmpty()) {
                    callback.onFailure(new Failure(Failure.Kind.NO_PLAYLISTS, null));
                    return;
                }
                List<String> names = new ArrayList<>(playlists.size());
                for (Playlist playlist : playlists) names.add(playlist.getName());
                callback.onSuccess(names);
            }

            @Override
            public void onFailure(Failure failure) {
                callback.onFailure(failure);
            }
        });
    }

    public Operation loadData(Callback<ListData> callback) {
        ActiveOperation operation = new ActiveOperation();
        Call<ListData> call = apiService.getUserList(username, password, token);
        // A freshly created operation is neither canceled nor complete, so this replace always
        // succeeds and its result can be ignored.
        operation.replace(call);
        call.enqueue(new retrofit2.Callback<ListData>() {
            @Override
            public void onResponse(Call<ListData> call, Response<ListData> response) {
                // Skips the work once the operation is canceled; complete would drop the result
                // anyway.
                if (operation.isCanceled()) return;
                if (!response.isSuccessful() || response.body() == null) {
                    fail(operation, callback, Failure.Kind.READ_RESPONSE, null);
                    return;
                }
                succeed(operation, callback, response.body());
            }

            @Override
            public void onFailure(Call<ListData> call, Throwable t) {
                fail(operation, callback, Failure.Kind.TRANSPORT, t);
            }
        });
        return operation;
    }

    /**
     * Fetches one playlist's detail with the third argument fixed at 1; this path has no early
     * cancel check, but succeed and fail still drop the result after cancel.
     */
    public Operation loadDetail(String source, String id, Callback<Playlist> callback) {
        ActiveOperation operation = new ActiveOperation();
        Call<Playlist> call = apiService.getPlaylistDetail(source, id, 1);
        operation.replace(call);
        call.enqueue(new retrofit2.Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    fail(operation, callback, Failure.Kind.DETAIL_RESPONSE, null);
                    return;
                }
                succeed(operation, callback, response.body());
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable t) {
                fail(operation, callback, Failure.Kind.TRANSPORT, t);
            }
        });
        return operation;
    }

    /**
     * Delegates to the shared add path with the default prepend rule.
     */
    public Operation addSong(String targetName, MusicInfo song, Callback<AddResult> callback) {
        return addSong(targetName, song, callback, PlaylistMutations::prependSongIfAbsent);
    }

    /**
     * 与 addSong 相同，但插入时跳过目标歌单中的 null 条目。
     */
    public Operation addSongSkippingNullEntries(String targetName, MusicInfo song,
                                                Callback<AddResult> callback) {
        return addSong(targetName, song, callback,
                PlaylistMutations::prependSongIfAbsentSkippingNulls);
    }

    /**
     * Read, find by name, prepend, save. An empty library gives NO_PLAYLISTS, an unknown name
     * gives TARGET_NOT_FOUND and a refused prepend gives DUPLICATE_SONG, and none of these writes
     * anything.
     */
    private Operation addSong(String targetName, MusicInfo song, Callback<AddResult> callback,
                              SongMutation mutation) {
        ActiveOperation operation = new ActiveOperation();
        Call<ListData> call = apiService.getUserList(username, password, token);
        operation.replace(call);
        call.enqueue(new retrofit2.Callback<ListData>() {
            @Override
            public void onResponse(Call<ListData> call, Response<ListData> response) {
                if (operation.isCanceled()) return;
                if (!response.isSuccessful() || response.body() == null) {
                    fail(operation, callback, Failure.Kind.READ_RESPONSE, null);
                    return;
                }
                ListData data = response.body();
                List<Playlist> playlists = data.getUserList();
                if (playlists == null || playlists.isEmpty()) {
                    fail(operation, callback, Failure.Kind.NO_PLAYLISTS, null);
                    return;
                }
                Playlist target = PlaylistMutations.findByName(playlists, targetName);
                if (target == null) {
                    fail(operation, callback, Failure.Kind.TARGET_NOT_FOUND, null);
                    return;
                }
                if (!mutation.prepend(target, song)) {
                    fail(operation, callback, Failure.Kind.DUPLICATE_SONG, null);
                    return;
                }
                // The write sends the whole library, including the target that was just changed in
                // place.
                save(operation, data, target, callback);
            }

            @Override
            public void onFailure(Call<ListData> call, Throwable t) {
                fail(operation, callback, Failure.Kind.TRANSPORT, t);
            }
        });
        return operation;
    }

    public Operation collectPlaylist(String name, String source, String sourceListId,
                                     List<MusicInfo> songs, CollectCallback callback) {
        ActiveOperation operation = new ActiveOperation();
        // The copy is taken before any request, so later changes to the caller's list do not alter
        // what is saved; a null list becomes an empty one.
        List<MusicInfo> copiedSongs = songs == null ? new ArrayList<>() : new ArrayList<>(songs);
        Call<ListData> call = apiService.getUserList(username, password, token);
        operation.replace(call);
        call.enqueue(new retrofit2.Callback<ListData>() {
            @Override
            public void onResponse(Call<ListData> call, Response<ListData> response) {
                if (operation.isCanceled()) return;
                if (!response.isSuccessful() || response.body() == null) {
                    failCollect(operation, callback, Failure.Kind.READ_RESPONSE, null);
                    return;
                }
                ListData data = response.body();
                // When no playlist has this name, the collect creates a new one instead of
                // failing.
                Playlist target = PlaylistMutations.findByName(data.getUserList(), name);
                if (target == null) {
                    // The id is the prefix plus the millisecond clock, so a clock reading of 42
                    // gives playlist_42.
                    String id = "playlist_" + System.currentTimeMillis();
                    PlaylistMutations.createCollectedPlaylist(
                            data, id, name, source, sourceListId, copiedSongs);
                    saveCollection(operation, data, callback, callback::onCreated);
                    return;
                }
                // Returns quietly if the operation was canceled in the meantime; otherwise it
                // stays open, with no call in flight, until the caller confirms or cancels.
                if (!operation.awaitingConfirmation()) return;
                // The confirmation reuses the ListData read earlier, so the overwrite writes back
                // that snapshot rather than a fresh read.
                callback.onOverwriteRequired(() -> {
                    // Ignores a second confirm and any confirm that comes after cancel.
                    if (!operation.beginConfirmation()) return;
                    PlaylistMutations.overwriteCollectedPlaylist(
                            target, source, sourceListId, copiedSongs);
                    saveCollection(operation, data, callback, callback::onOverwritten);
                });
            }

            @Override
            public void onFailure(Call<ListData> call, Throwable t) {
                failCollect(operation, callback, Failure.Kind.TRANSPORT, t);
            }
        });
        return operation;
    }

    /**
     * The in-memory change cannot fail; the new favorite state reaches the caller only after the
     * write succeeds.
     */
    public Operation toggleFavorite(MusicInfo song, Callback<FavoriteResult> callback) {
        return mutateLibrary(data -> Mutation.success(
                new FavoriteResult(PlaylistMutations.toggleFavorite(data, song))), callback);
    }

    /**
     * A false return from the delete means the id was not found, and this is reported without
     * writing.
     */
    public Operation deletePlaylist(String playlistId, Callback<PlaylistChangeResult> callback) {
        return mutateLibrary(data -> {
            if (!PlaylistMutations.deletePlaylist(data, playlistId)) {
                return Mutation.failure(Failure.Kind.TARGET_NOT_FOUND);
            }
            return Mutation.success(new PlaylistChangeResult(playlistId, null));
        }, callback);
    }

    public Operation renamePlaylist(String playlistId, String newName,
                                    Callback<PlaylistChangeResult> callback) {
        return mutateLibrary(data -> {
            PlaylistMutations.RenameResult result =
                    PlaylistMutations.renamePlaylist(data, playlistId, newName);
            // Each RenameResult maps to its own Failure kind; any result not handled here falls
            // through to TARGET_NOT_FOUND.
            if (result == PlaylistMutations.RenameResult.RENAMED) {
                // The reported name is trimmed, so a rename to " Rock " reports "Rock".
                return Mutation.success(
                        new PlaylistChangeResult(playlistId, newName.trim()));
            }
            if (result == PlaylistMutations.RenameResult.DUPLICATE_NAME) {
                return Mutation.failure(Failure.Kind.DUPLICATE_NAME);
            }
            if (result == PlaylistMutations.RenameResult.INVALID_NAME) {
                return Mutation.failure(Failure.Kind.INVALID_NAME);
            }
            return Mutation.failure(Failure.Kind.TARGET_NOT_FOUND);
        }, callback);
    }

    /**
     * Shared read, apply and write chain: a failing mutation ends the operation before any write.
     * Otherwise the whole changed library is written, and the mutation's value is delivered once
     * the write succeeds.
     */
    private <T> Operation mutateLibrary(LibraryMutation<T> mutation, Callback<T> callback) {
        ActiveOperation operation = new ActiveOperation();
        Call<ListData> call = apiService.getUserList(username, password, token);
        operation.replace(call);
        call.enqueue(new retrofit2.Callback<ListData>() {
            @Override
            public void onResponse(Call<ListData> call, Response<ListData> response) {
                if (operation.isCanceled()) return;
                if (!response.isSuccessful() || response.body() == null) {
                    fail(operation, callback, Failure.Kind.READ_RESPONSE, null);
                    return;
                }
                ListData data = response.body();
                Mutation<T> result = mutation.apply(data);
                if (result.failure != null) {
                    fail(operation, callback, result.failure, null);
                    return;
                }
                Call<ResponseBody> writeCall =
                        apiService.updateUserList(username, password, token, data);
                // If cancel arrived after the read, replace cancels the write call and it is never
                // enqueued, so nothing is sent.
                if (!operation.replace(writeCall)) return;
                writeCall.enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call,
                                           Response<ResponseBody> response) {
                        // Only the HTTP status is checked; the body of the write response is never
                        // read.
                        if (!response.isSuccessful()) {
                            fail(operation, callback, Failure.Kind.WRITE_RESPONSE, null);
                            return;
                        }
                        // The value computed before the write is delivered now; if cancel landed
                        // while the write was running, complete returns false and nothing is
                        // delivered.
                        succeed(operation, callback, result.value);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        fail(operation, callback, Failure.Kind.TRANSPORT, t);
                    }
                });
            }

            @Override
            public void onFailure(Call<ListData> call, Throwable t) {
                fail(operation, callback, Failure.Kind.TRANSPORT, t);
            }
        });
        return operation;
    }

    /**
     * The result is read from target once the write succeeds, giving its name and its song count
     * as changed by the prepend.
     */
    private void save(ActiveOperation operation, ListData data, Playlist target,
                      Callback<AddResult> callback) {
        Call<ResponseBody> call = apiService.updateUserList(username, password, token, data);
        if (!operation.replace(call)) return;
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    fail(operation, callback, Failure.Kind.WRITE_RESPONSE, null);
                    return;
                }
                // A non-2xx write reports WRITE_RESPONSE even though the library was already
                // changed in memory; that change was never confirmed as saved.
                succeed(operation, callback,
                        new AddResult(target.getName(), target.getSongCount()));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                fail(operation, callback, Failure.Kind.TRANSPORT, t);
            }
        });
    }

    /**
     * onSuccess picks onCreated or onOverwritten, so one save path serves both outcomes.
     */
    private void saveCollection(ActiveOperation operation, ListData data,
                                CollectCallback callback, Runnable onSuccess) {
        Call<ResponseBody> call = apiService.updateUserList(username, password, token, data);
        if (!operation.replace(call)) return;
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    failCollect(operation, callback, Failure.Kind.WRITE_RESPONSE, null);
                    return;
                }
                // complete is checked here because the Runnable has no guard of its own, unlike
                // succeed.
                if (!operation.complete()) return;
                onSuccess.run();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                failCollect(operation, callback, Failure.Kind.TRANSPORT, t);
            }
        });
    }

    /**
     * Delivers only when complete claims the operation, so at most one of succeed and fail ever
     * reaches the callback.
     */
    private static <T> void succeed(ActiveOperation operation, Callback<T> callback, T value) {
        if (operation.complete()) callback.onSuccess(value);
    }

    private static <T> void fail(ActiveOperation operation, Callback<T> callback,
                                 Failure.Kind kind, Throwable cause) {
        if (operation.complete()) callback.onFailure(new Failure(kind, cause));
    }

    /**
     * Same as fail, but for CollectCallback, which is not a Callback and so needs its own helper.
     */
    private static void failCollect(ActiveOperation operation, CollectCallback callback,
                                    Failure.Kind kind, Throwable cause) {
        if (operation.complete()) callback.onFailure(new Failure(kind, cause));
    }
}
