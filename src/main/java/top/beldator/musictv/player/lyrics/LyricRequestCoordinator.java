/*
 * Runs one lyric fetch at a time. load tries the server gateway first and falls back to the
 * external scraper when the server fails or its selected text is blank. After onLoading, it
 * reports at most one outcome to the Listener. A generation counter, bumped by every load and by
 * any cancel that has something to stop, works with the active flag and the current phase.
 * Together they let each callback and the timeout check that it still belongs to the latest
 * request at the expected stage; stale ones return without effect. Replacing or cancelling a
 * request cancels the stored server-call and timeout handles.
 */
package top.beldator.musictv.player.lyrics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 歌词取词状态机：优先服务端，失败后切外部爬虫；同一时刻只允许一个生成。
 */
public final class LyricRequestCoordinator {

    /**
     * Only the scraping stage is timed: after 15 seconds it ends with onTimeout. The server stage
     * has no timeout here.
     */
    private static final long EXTERNAL_TIMEOUT_MS = 15000;

    public interface Cancelable { void cancel(); }

    public interface Scheduler {
        Cancelable schedule(long delayMs, Runnable task);
    }

    public static final class Request {
        private final String source;
        private final String songmid;
        private final String mediaId;
        private final String songName;
        private final String artist;
        private final Map<String, String> params;
        private final boolean forceExternal;

        public Request(String source, String songmid, String mediaId, String songName,
                       String artist, Map<String, String> params, boolean forceExternal) {
            this.source = source;
            this.songmid = songmid;
            this.mediaId = mediaId;
            this.songName = songName;
            this.artist = artist;
            // The params are copied into an insertion-ordered, read-only map, so later changes to
            // the caller's map do not reach the request. A null map becomes an empty one.
            this.params = Collections.unmodifiableMap(params == null
                    ? new LinkedHashMap<>() : new LinkedHashMap<>(params));
            this.forceExternal = forceExternal;
        }

        public String getSource() { return source; }
        public String getSongmid() { return songmid; }
        public String getMediaId() { return mediaId; }
        public String getSongName() { return songName; }
        public String getArtist() { return artist; }
        public Map<String, String> getParams() { return params; }
        public boolean isForceExternal() { return forceExternal; }
    }

    public interface ServerGateway {
        Cancelable request(Request request, ServerCallback callback);
    }

    public interface ServerCallback {
        void onSuccess(String primaryLyrics, String lxlyric, String translatedLyrics);
        void onFailure(String message);
    }

    public interface ExternalScraper {
        void scrape(Request request, ExternalCallback callback);
    }

    public interface ExternalCallback {
        void onSuccess(String artist, String picUrl, String lyrics);
        void onFailure(String message);
    }

    public interface LyricSelector {
        /**
         * Chooses between the server's primary and lxlyric text. A null or blank choice sends the
         * request on to the scraper.
         */
        String select(String primary, String lxlyric);
    }

    public interface Listener {
        void onLoading(Request request);
        void onServerLyrics(Request request, String lyrics, String translatedLyrics);
        void onExternalResult(Request request, String artist, String picUrl, String lyrics);
        void onError(Request request, String message);
        void onTimeout(Request request);
    }

    private enum Phase { IDLE, SERVER, EXTERNAL, FINISHED }

    private final ServerGateway server;
    private final ExternalScraper scraper;
    private final Scheduler scheduler;
    private final LyricSelector selector;
    private final Listener listener;
    private final long timeoutMs;
    /**
     * Each load captures the current generation value. Callbacks compare against it, so results of
     * a replaced request are dropped.
     */
    private long generation;
    private boolean active;
    private Phase phase = Phase.IDLE;
    private Cancelable serverCall;
    private Cancelable timeoutTask;

    public LyricRequestCoordinator(ServerGateway server, ExternalScraper scraper,
                                   Scheduler scheduler, LyricSelector selector,
                                   Listener listener) {
        this(server, scraper, scheduler, selector, listener, EXTERNAL_TIMEOUT_MS);
    }

    LyricRequestCoordinator(ServerGateway server, ExternalScraper scraper, Scheduler scheduler,
                            LyricSelector selector, Listener listener, long timeoutMs) {
        this.server = Objects.requireNonNull(server);
        this.scraper = Objects.requireNonNull(scraper);
        this.scheduler = Objects.requireNonNull(scheduler);
        this.selector = Objects.requireNonNull(selector);
        this.listener = Objects.requireNonNull(listener);
        this.timeoutMs = timeoutMs;
    }

    public void load(Request request) {
        Objects.requireNonNull(request);
        // The generation is bumped before the old handles are cancelled, so any old callback fired
        // synchronously by that cancel already finds itself stale.
        generation++;
        cancelHandles();
        active = true;
        phase = Phase.IDLE;
        long current = generation;
        listener.onLoading(request);
        // The listener may call load or cancel from onLoading. In that case this request is no
        // longer current and stops here.
        if (!isCurrent(current)) return;

        // A null or blank songmid skips the server, just as forceExternal does.
        if (request.isForceExternal() || !hasText(request.getSongmid())) {
            startExternal(request, current);
        } else {
            startServer(request, current);
        }
    }

    public void cancel() {
        // Does nothing when no request is in flight, so late or repeated cancels leave the
        // generation unchanged.
        if (!active && serverCall == null && timeoutTask == null) return;
        generation++;
        active = false;
        phase = Phase.IDLE;
        cancelHandles();
    }

    private void startServer(final Request request, final long requestGeneration) {
        phase = Phase.SERVER;
        // The gateway may answer inside server.request itself. For that reason the callbacks clear
        // serverCall on their own, and the returned handle is stored only if the request is still
        // current in the SERVER phase. Otherwise the handle is cancelled at once.
        Cancelable call = server.request(request, new ServerCallback() {
            @Override
            public void onSuccess(String primaryLyrics, String lxlyric, String translatedLyrics) {
                if (!isCurrent(requestGeneration, Phase.SERVER)) return;
                serverCall = null;
                String lyrics = selector.select(primaryLyrics, lxlyric);
                if (hasText(lyrics)) {
                    finish();
                    // The translation is dropped when it equals the chosen lyrics. For example, a
                    // server that sends the same text in both fields yields an empty translation.
                    listener.onServerLyrics(request, lyrics,
                            lyrics.equals(translatedLyrics) ? "" : text(translatedLyrics));
                } else {
                    // When the selected server text is blank, the request falls through to the
                    // scraper within the same generation.
                    startExternal(request, requestGeneration);
                }
            }

            @Override
            public void onFailure(String message) {
                if (!isCurrent(requestGeneration, Phase.SERVER)) return;
                serverCall = null;
                startExternal(request, requestGeneration);
            }
        });
        if (isCurrent(requestGeneration, Phase.SERVER)) {
            serverCall = call;
        } else {
            cancel(call);
        }
    }

    private void startExternal(final Request request, final long requestGeneration) {
        if (!isCurrent(requestGeneration)) return;
        phase = Phase.EXTERNAL;
        // The timer is started before scraping, so a scraper that never calls back still ends in
        // onTimeout. As with the server handle, this handle is kept only if scheduling did not
        // change the state.
        Cancelable timeout = scheduler.schedule(timeoutMs, () -> {
            if (!isCurrent(requestGeneration, Phase.EXTERNAL)) return;
            timeoutTask = null;
            finish();
            listener.onTimeout(request);
        });
        if (isCurrent(requestGeneration, Phase.EXTERNAL)) {
            timeoutTask = timeout;
        } else {
            cancel(timeout);
            return;
        }

        scraper.scrape(request, new ExternalCallback() {
            @Override
            public void onSuccess(String artist, String picUrl, String lyrics) {
                if (!isCurrent(requestGeneration, Phase.EXTERNAL)) return;
                // finish() marks the request FINISHED before the timer is cancelled. After that,
                // the timer and any second scraper callback fail the phase check.
                Cancelable expiredTimeout = timeoutTask;
                timeoutTask = null;
                finish();
                cancel(expiredTimeout);
                // The listener runs last, after all state is final, so a load started from inside
                // it is not undone by this request's cleanup.
                listener.onExternalResult(request, text(artist), text(picUrl), text(lyrics));
            }

            @Override
            public void onFailure(String message) {
                if (!isCurrent(requestGeneration, Phase.EXTERNAL)) return;
                Cancelable expiredTimeout = timeoutTask;
                timeoutTask = null;
                finish();
                cancel(expiredTimeout);
                listener.onError(request, text(message));
            }
        });
    }

    private boolean isCurrent(long requestGeneration) {
        // Both checks are needed because finish() clears active without bumping the generation.
        // After completion the generation alone would still match.
        return active && generation == requestGeneration;
    }

    private boolean isCurrent(long requestGeneration, Phase expectedPhase) {
        return isCurrent(requestGeneration) && phase == expectedPhase;
    }

    /**
     * Only drops the handles; cancelling them is left to the caller, which holds its own copy.
     */
    private void finish() {
        active = false;
        phase = Phase.FINISHED;
        serverCall = null;
        timeoutTask = null;
    }

    private void cancelHandles() {
        // The fields are cleared before cancel runs, so a callback triggered by the cancel finds
        // no stored handle.
        Cancelable serverHandle = this.serverCall;
        Cancelable timeoutHandle = this.timeoutTask;
        this.serverCall = null;
        this.timeoutTask = null;
        cancel(serverHandle);
        cancel(timeoutHandle);
    }

    private static void cancel(Cancelable cancelable) {
        if (cancelable != null) cancelable.cancel();
    }

    private static boolean hasText(String value) { return value != null && !value.trim().isEmpty(); }
    private static String text(String value) { return value == null ? "" : value; }
}
