/*
 * Imports an external playlist in two stages. prepare resolves the user's input on the background
 * executor, pages through the playlist detail endpoint while de-duplicating songs, then reads the
 * user's list to find any playlist with the same source identity, and reports a preview. commit
 * runs inside the mutation coordinator's queue: it re-reads the user's list, applies the preview
 * to it, writes the whole list back, and re-reads again when the write's outcome is unknown. Each
 * chain of calls shares one ActiveOperation, which holds the in-flight call, the cancel and
 * complete flags and the queue release. Every callback is gated by complete(), so at most one
 * callback per operation is posted, and always on the callbacks executor.
 */
package top.beldator.musictv.library;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.PlaylistLinkResolver;
import top.beldator.musictv.catalog.PlaylistReference;
import top.beldator.musictv.catalog.model.ListData;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.Playlist;

/** Single-user-action orchestration for external playlist import. */
public final class PlaylistImportActions {

    /**
     * Upper bound on detail pages. If the page cap is reached while the reported song count is
     * still larger than the number of entries seen, the import fails with INCOMPLETE_PLAYLIST.
     */
    private static final int MAX_PAGES = 100;

    /**
     * The three credentials below are passed unchanged to every user-list read and write.
     */
    private final LxApiService api;
    private final String username;
    private final String password;
    private final String token;
    private final PlaylistLinkResolver linkResolver;
    /**
     * Used only to run link resolution in prepare. Network callbacks run on whatever thread the
     * Retrofit enqueue delivers them on.
     */
    private final Executor background;
    private final Executor callbacks;
    private final LibraryMutationCoordinator mutations;

    public PlaylistImportActions(
            LxApiService api,
            String username,
            String password,
            String token,
            PlaylistLinkResolver linkResolver,
            Executor background,
            Executor callbacks) {
        // Passes the coordinator from shared(). The package-private constructor lets a different
        // coordinator be supplied.
        this(api, username, password, token, linkResolver, background, callbacks,
                LibraryMutationCoordinator.shared());
    }

    PlaylistImportActions(
            LxApiService api,
            String username,
            String password,
            String token,
            PlaylistLinkResolver linkResolver,
            Executor background,
            Executor callbacks,
            LibraryMutationCoordinator mutations) {
        this.api = api;
        this.username = username;
        this.password = password;
        this.token = token;
        this.linkResolver = linkResolver;
        this.background = background;
        this.callbacks = callbacks;
        this.mutations = mutations;
    }

    /**
     * Returns the operation at once. If it is canceled before the background task runs, nothing is
     * resolved or requested.
     */
    public Operation prepare(String rawInput, String inheritedSource, Callback<PlaylistImportPreview> callback) {
        ActiveOperation operation = new ActiveOperation();
        background.execute(() -> {
            if (operation.isCanceled()) return;
            PlaylistReference reference;
            try {
                reference = linkResolver.resolve(rawInput, inheritedSource);
            } catch (PlaylistLinkResolver.Failure error) {
                postFailure(operation, callback, Failure.Kind.INVALID_INPUT, error);
                return;
            }
            // Starts at page 1 with no metadata yet, an empty insertion-ordered map so songs keep
            // first-seen order, zero entries seen and no previous signature.
            loadPage(operation, callback, reference, 1, null, new LinkedHashMap<>(), 0, null);
        });
        return operation;
    }

    /**
     * Each page's callback calls this again for the next page, so the pages form a sequential
     * chain rather than a loop. songs is shared and filled across the chain, and
     * previousObservedCount counts raw entries, including invalid and duplicate ones.
     */
    private void loadPage(
            ActiveOperation operation,
            Callback<PlaylistImportPreview> callback,
            PlaylistReference reference,
            int page,
            Playlist metadata,
            Map<String, MusicInfo> songs,
            int previousObservedCount,
            String previousSignature) {
        Call<Playlist> request = api.getPlaylistDetail(reference.getSource(), reference.getDetailRequestId(), page);
        // Refuses and cancels the new request if the operation was canceled or already finished,
        // which ends the chain here.
        if (!operation.replace(request)) return;
        request.enqueue(new retrofit2.Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                if (operation.isCanceled()) return;
                Playlist body = response.body();
                if (!response.isSuccessful() || body == null) {
                    fail(operation, callback, Failure.Kind.DETAIL_RESPONSE, null);
                    return;
                }
                // Only page 1 supplies name, cover, description, creator and song count; metadata
                // on later pages is ignored.
                Playlist resolvedMetadata = metadata == null ? body : metadata;
                List<MusicInfo> pageSongs = body.getSongs() == null ? new ArrayList<>() : body.getSongs();
                String signature = pageSignature(pageSongs);
                // A server that ignores the page number returns the same songs again. For example,
                // page 2 with signature "kw:1|kw:2|" equal to page 1's fails here instead of
                // repeating until MAX_PAGES.
                if (page > 1 && signature.equals(previousSignature)) {
                    fail(operation, callback, Failure.Kind.INCOMPLETE_PLAYLIST, null);
                    return;
                }

                // Entries without a usable identity are dropped, and repeats keep the first copy.
                // Both still count toward observedCount.
                for (MusicInfo song : pageSongs) {
                    String identity = songIdentity(song);
                    if (identity != null && !songs.containsKey(identity)) songs.put(identity, song);
                }
                int observedCount = previousObservedCount + pageSongs.size();
                // Example: metadata reports 250 and pages return 100, 100 and 50 entries. Entries
                // seen go 100, 200, 250, so a third page is fetched and then the loop stops. If
                // only 240 unique valid songs remain, the preview reports 250 and the skipped
                // count is 10.
                int reportedCount = Math.max(resolvedMetadata.getSongCount(), observedCount);
                // Fetches another page only while the reported count is still ahead, the last page
                // was not empty, and the cap is not reached.
                if (resolvedMetadata.getSongCount() > observedCount
                        && !pageSongs.isEmpty()
                        && page < MAX_PAGES) {
                    loadPage(operation, callback, reference, page + 1, resolvedMetadata, songs,
                            observedCount, signature);
                    return;
                }
                // Reaching this point with the count still short means either an empty page or the
                // page cap ended paging early.
                if (resolvedMetadata.getSongCount() > observedCount) {
                    fail(operation, callback, Failure.Kind.INCOMPLETE_PLAYLIST, null);
                    return;
                }
                // Every entry lacked a source, songmid or name.
                if (songs.isEmpty()) {
                    fail(operation, callback, Failure.Kind.NO_IMPORTABLE_SONGS, null);
                    return;
                }

                // The local id is null here, so the preview counts as a new import until
                // loadExistingIdentity finds a match.
                PlaylistImportPreview stagedPreview = new PlaylistImportPreview(
                        reference,
                        null,
                        safeName(resolvedMetadata.getName()),
                        resolvedMetadata.getPicUrl(),
                        resolvedMetadata.getDesc(),
                        resolvedMetadata.getCreator(),
                        reportedCount,
                        new ArrayList<>(songs.values()));
                loadExistingIdentity(operation, callback, stagedPreview);
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable error) {
                fail(operation, callback, Failure.Kind.TRANSPORT, error);
            }
        });
    }

    private void loadExistingIdentity(
            ActiveOperation operation,
            Callback<PlaylistImportPreview> callback,
            PlaylistImportPreview stagedPreview) {
        // This response handler does not check isCanceled. The complete() gate inside fail and
        // succeed still drops the result once the operation is canceled, because prepare never
        // marks persistence as started.
        Call<ListData> request = api.getUserList(username, password, token);
        if (!operation.replace(request)) return;
        request.enqueue(new retrofit2.Callback<ListData>() {
            @Override
            public void onResponse(Call<ListData> call, Response<ListData> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    fail(operation, callback, Failure.Kind.READ_RESPONSE, null);
                    return;
                }
                Playlist existing = PlaylistImportMutations.findBySourceIdentity(
                        response.body().getUserList(), stagedPreview.getReference());
                // A match turns the preview into a refresh: it takes the existing playlist's id
                // and name.
                PlaylistImportPreview finalPreview = existing == null
                        ? stagedPreview
                        : stagedPreview.withExistingPlaylist(existing.getId(), existing.getName());
                succeed(operation, callback, finalPreview);
            }

            @Override
            public void onFailure(Call<ListData> call, Throwable error) {
                fail(operation, callback, Failure.Kind.TRANSPORT, error);
            }
        });
    }

    /**
     * An empty or null preview fails without entering the queue. Otherwise the task waits in the
     * coordinator and receives a release runnable, which must eventually run exactly once.
     */
    public Operation commit(PlaylistImportPreview preview, Callback<ImportResult> callback) {
        ActiveOperation operation = new ActiveOperation();
        if (preview == null || preview.getSongs().isEmpty()) {
            fail(operation, callback, Failure.Kind.NO_IMPORTABLE_SONGS, null);
            return operation;
        }
        mutations.enqueue(release -> {
            // Stored before the cancel check. A cancel that ran earlier found no release to run,
            // so this branch releases the queue itself. A later cancel finds the release and runs
            // it.
            operation.setQueueCompletion(release);
            if (operation.isCanceled()) {
                operation.finishQueue();
                return;
            }
            // Reads the list again inside the queue rather than reusing the prepare read, so
            // changes made since prepare are included.
            readAndCommit(operation, preview, callback);
        });
        return operation;
    }

    private void readAndCommit(
            ActiveOperation operation,
            PlaylistImportPreview preview,
            Callback<ImportResult> callback) {
        Call<ListData> request = api.getUserList(username, password, token);
        // If cancel already took the release, queueCompletion is null and finishQueue does
        // nothing, so the release still runs only once.
        if (!operation.replace(request)) {
            operation.finishQueue();
            return;
        }
        request.enqueue(new retrofit2.Callback<ListData>() {
            @Override
            public void onResponse(Call<ListData> call, Response<ListData> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    failAndFinish(operation, callback, Failure.Kind.READ_RESPONSE, null);
                    return;
                }
                ListData workingData = response.body();
                // apply mutates workingData in place and returns the playlist inside it. The whole
                // mutated list is what gets written.
                Playlist target = PlaylistImportMutations.apply(workingData, preview);
                if (target == null) {
                    failAndFinish(operation, callback, Failure.Kind.NO_IMPORTABLE_SONGS, null);
                    return;
                }
                write(operation, preview, workingData, target, callback);
            }

            @Override
            public void onFailure(Call<ListData> call, Throwable error) {
                failAndFinish(operation, callback, Failure.Kind.TRANSPORT, error);
            }
        });
    }

    private void write(
            ActiveOperation operation,
            PlaylistImportPreview preview,
            ListData workingData,
            Playlist target,
            Callback<ImportResult> callback) {
        // This must come before the request. From here on, cancel() neither aborts the call nor
        // releases the queue, and complete() still succeeds. The outcome of a write that may have
        // landed is therefore always reported. A commit canceled before this point stops here.
        if (!operation.markPersistenceStarted()) {
            operation.finishQueue();
            return;
        }
        Call<ResponseBody> request = api.updateUserList(username, password, token, workingData);
        // Unlike replace, this ignores the canceled flag, because persistence has started. It
        // refuses only after completion.
        if (!operation.replaceDuringCommit(request)) {
            operation.finishQueue();
            return;
        }
        request.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An HTTP error response means the server answered and the outcome is known, so no
                // reconciliation read is made.
                if (!response.isSuccessful()) {
                    failAndFinish(operation, callback, Failure.Kind.WRITE_RESPONSE, null);
                    return;
                }
                // Still true after a cancel that came once persistence had started, so a write
                // that landed is reported.
                if (operation.complete()) {
                    callbacks.execute(() -> callback.onSuccess(new ImportResult(
                            target.getId(), target.getName(), preview.isRefresh(),
                            preview.getImportableCount(), preview.getSkippedCount())));
                }
                operation.finishQueue();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                // A transport failure leaves it unknown whether the server applied the write, so
                // the list is read again to decide.
                reconcileAfterUnknownWrite(operation, preview, target, callback, error);
            }
        });
    }

    /**
     * A playlist with the preview's source identity and the write's update time in the re-read
     * list is reported as success. Otherwise the original write error is reported as TRANSPORT.
     */
    private void reconcileAfterUnknownWrite(
            ActiveOperation operation,
            PlaylistImportPreview preview,
            Playlist target,
            Callback<ImportResult> callback,
            Throwable cause) {
        Call<ListData> request = api.getUserList(username, password, token);
        if (!operation.replaceDuringCommit(request)) {
            operation.finishQueue();
            return;
        }
        request.enqueue(new retrofit2.Callback<ListData>() {
            @Override
            public void onResponse(Call<ListData> call, Response<ListData> response) {
                // The timestamp checked below is the millisecond value that apply stamped on
                // target. On success, the id and name come from the re-read playlist rather than
                // from target.
                Playlist verified = response.isSuccessful() && response.body() != null
                        ? PlaylistImportMutations.findBySourceIdentity(
                                response.body().getUserList(), preview.getReference())
                        : null;
                // A refresh finds its playlist even when the write never landed, so the playlist
                // must also carry this write's update time. If complete() is false, control falls
                // to failAndFinish. Its complete() is also false, so only the queue is released.
                if (verified != null && verified.getLocationUpdateTime() == target.getLocationUpdateTime()
                        && operation.complete()) {
                    callbacks.execute(() -> callback.onSuccess(new ImportResult(
                            verified.getId(), verified.getName(), preview.isRefresh(),
                            preview.getImportableCount(), preview.getSkippedCount())));
                    operation.finishQueue();
                    return;
                }
                // The original write error is reported, not the outcome of the re-read.
                failAndFinish(operation, callback, Failure.Kind.TRANSPORT, cause);
            }

            @Override
            public void onFailure(Call<ListData> call, Throwable error) {
                failAndFinish(operation, callback, Failure.Kind.TRANSPORT, cause);
            }
        });
    }

    /**
     * Returns null unless source, songmid and name are all non-blank. The name is required but is
     * not part of the key. Example: source " kw " with songmid "42 " gives "kw:42".
     */
    private static String songIdentity(MusicInfo song) {
        if (song == null || !hasText(song.getSource())
                || !hasText(song.getSongmid()) || !hasText(song.getName())) {
            return null;
        }
        return song.getSource().trim() + ":" + song.getSongmid().trim();
    }

    /**
     * Joins each entry's identity in order, each followed by '|'. Null and invalid entries both
     * appear as "null", and an empty page gives "".
     */
    private static String pageSignature(List<MusicInfo> songs) {
        StringBuilder out = new StringBuilder();
        for (MusicInfo song : songs) {
            out.append(song == null ? "null" : songIdentity(song)).append('|');
        }
        return out.toString();
    }

    private static String safeName(String value) {
        // Blank or null names fall back to a fixed default name.
        return hasText(value) ? value.trim() : "导入歌单";
    }

    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private <T> void postFailure(
            ActiveOperation operation, Callback<T> callback, Failure.Kind kind, Throwable cause) {
        // Same gate as fail: only the first outcome passes, and nothing passes after a cancel made
        // before persistence started.
        if (operation.complete()) {
            callbacks.execute(() -> callback.onFailure(new Failure(kind, cause)));
        }
    }

    private <T> void succeed(ActiveOperation operation, Callback<T> callback, T value) {
        if (operation.complete()) callbacks.execute(() -> callback.onSuccess(value));
    }

    private <T> void fail(
            ActiveOperation operation, Callback<T> callback, Failure.Kind kind, Throwable cause) {
        if (operation.complete()) callbacks.execute(() -> callback.onFailure(new Failure(kind, cause)));
    }

    /**
     * Used only in the commit chain, where every exit path must release the queue whether or not
     * the failure callback is posted.
     */
    private <T> void failAndFinish(
            ActiveOperation operation, Callback<T> callback, Failure.Kind kind, Throwable cause) {
        fail(operation, callback, kind, cause);
        operation.finishQueue();
    }

    /**
     * Invoked at most once per operation, on the callbacks executor.
     */
    public interface Callback<T> {
        void onSuccess(T value);

        void onFailure(Failure failure);
    }

    /**
     * cancel before a commit's write starts aborts the current call and suppresses the callback.
     * After the write starts, the result is still reported.
     */
    public interface Operation {
        void cancel();

        boolean isCanceled();
    }

    /**
     * All state is guarded by this object's monitor. The queue release is always run outside the
     * lock.
     */
    private static final class ActiveOperation implements Operation {
        /**
         * The call that cancel() aborts. Each step replaces it with the next request.
         */
        private Call<?> current;
        private boolean canceled;
        private boolean complete;
        /**
         * Set once the write is about to be sent. From then on cancel neither aborts the call nor
         * releases the queue.
         */
        private boolean persistenceStarted;
        /**
         * Cleared whenever it is taken, so the release runs at most once across finishQueue and
         * cancel.
         */
        private Runnable queueCompletion;

        /**
         * Used before persistence. A refused call is canceled immediately so it never runs.
         */
        synchronized boolean replace(Call<?> call) {
            if (canceled || complete) {
                call.cancel();
                return false;
            }
            current = call;
            return true;
        }

        synchronized boolean replaceDuringCommit(Call<?> call) {
            if (complete) {
                call.cancel();
                return false;
            }
            current = call;
            return true;
        }

        /** Refuses once canceled: that cancel has already released the queue. */
        synchronized boolean markPersistenceStarted() {
            // The cancel that set this flag had persistenceStarted false, so it already ran any
            // stored release.
            if (canceled) return false;
            persistenceStarted = true;
            return true;
        }

        /**
         * Returns true exactly once. It returns false after a cancel that came before persistence
         * started, but true after one that came later.
         */
        synchronized boolean complete() {
            if (complete || (canceled && !persistenceStarted)) return false;
            complete = true;
            current = null;
            return true;
        }

        synchronized void setQueueCompletion(Runnable queueCompletion) {
            this.queueCompletion = queueCompletion;
        }

        /**
         * Takes and clears the release under the lock, then runs it outside the lock so the
         * coordinator's code does not run while this monitor is held.
         */
        void finishQueue() {
            Runnable completion;
            synchronized (this) {
                completion = queueCompletion;
                queueCompletion = null;
            }
            if (completion != null) completion.run();
        }

        @Override
        public void cancel() {
            Runnable completion;
            synchronized (this) {
                if (canceled || complete) return;
                canceled = true;
                if (!persistenceStarted && current != null) current.cancel();
                completion = persistenceStarted ? null : queueCompletion;
                if (!persistenceStarted) {
                    current = null;
                    queueCompletion = null;
                }
            }
            if (completion != null) completion.run();
        }

        @Override
        public synchronized boolean isCanceled() {
            return canceled;
        }
    }

    /**
     * The cause is the resolver's exception for INVALID_INPUT and the Retrofit throwable for
     * TRANSPORT. Every other kind has a null cause.
     */
    public static final class Failure {
        public enum Kind {
            INVALID_INPUT,
            DETAIL_RESPONSE,
            INCOMPLETE_PLAYLIST,
            NO_IMPORTABLE_SONGS,
            READ_RESPONSE,
            WRITE_RESPONSE,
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

    /**
     * The counts and the refreshed flag come from the preview. The id and name come from the
     * written or verified playlist.
     */
    public static final class ImportResult {
        private final String playlistId;
        private final String playlistName;
        private final boolean refreshed;
        private final int importedCount;
        private final int skippedCount;

        ImportResult(String playlistId, String playlistName, boolean refreshed,
                int importedCount, int skippedCount) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
            this.refreshed = refreshed;
            this.importedCount = importedCount;
            this.skippedCount = skippedCount;
        }

        public String getPlaylistId() {
            return playlistId;
        }

        public String getPlaylistName() {
            return playlistName;
        }

        public boolean isRefreshed() {
            return refreshed;
        }

        public int getImportedCount() {
            return importedCount;
        }

        public int getSkippedCount() {
            return skippedCount;
        }
    }
}
