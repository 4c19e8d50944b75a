/*
 * Runs the full-screen player on a MediaController connected through MediaControllerConnection.
 * The static play() stores a song queue, and once the controller connects that queue is set,
 * prepared and started. Player listener callbacks redraw the title, artwork and play state, and a
 * main-thread ticker pushes the position into the waveform and the active lyric line. Lyrics go
 * through a LyricRequestCoordinator, which is given a server gateway and a platform scraper; its
 * listener feeds LyricPlaybackState, and the presentations it returns are drawn by showLyrics. The
 * menu key opens an option list that maps to playlist, artist, scraping and lyric-timing actions,
 * and library replies are posted back to the main thread before they touch views.
 */
package top.beldator.musictv.ui.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import top.beldator.musictv.R;
import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.MusicApiProvider;
import top.beldator.musictv.catalog.direct.DirectHttpTransport;
import top.beldator.musictv.catalog.direct.DirectPlatformCatalog;
import top.beldator.musictv.catalog.direct.kg.KgCatalog;
import top.beldator.musictv.catalog.direct.mg.MgCatalog;
import top.beldator.musictv.catalog.lxserver.LxRetrofitClient;
import top.beldator.musictv.catalog.model.ListData;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.library.PlaylistActions;
import top.beldator.musictv.library.PlaylistMutations;
import top.beldator.musictv.player.control.PlayerControlsStateMachine;
import top.beldator.musictv.player.lyrics.LrcLyricFormat;
import top.beldator.musictv.player.lyrics.LyricCatalogActions;
import top.beldator.musictv.player.lyrics.LyricPlaybackState;
import top.beldator.musictv.player.lyrics.LyricRequestCoordinator;
import top.beldator.musictv.player.lyrics.PlatformLyricScraper;
import top.beldator.musictv.player.options.PlayerOptionActions;
import top.beldator.musictv.player.queue.SongMediaItems;
import top.beldator.musictv.player.session.MediaControllerConnection;
import top.beldator.musictv.player.visual.AsciiRibbonView;
import top.beldator.musictv.player.visual.SpatialLyricsView;
import top.beldator.musictv.player.visual.VinylTurntableView;
import top.beldator.musictv.player.visual.WaveformProgressView;
import top.beldator.musictv.settings.AppSettingsPreferences;
import top.beldator.musictv.settings.LyricTimingPreferences;
import top.beldator.musictv.ui.common.TextListAdapter;

/** The full-screen player: the current song of MusicService with its artwork, visuals, lyrics and options. */
public class PlayerActivity extends AppCompatActivity {
    /**
     * Period of the progress ticker: while the ticker runs, position, waveform and the lyric line
     * are refreshed every 250 ms.
     */
    private static final long PROGRESS_INTERVAL_MS = 250L;
    /**
     * One ADVANCE_LYRICS option adds this step to the lyric offset and one DELAY_LYRICS option
     * subtracts it, through adjustTiming.
     */
    private static final long TIMING_STEP_MS = 250L;
    /**
     * Used only by currentSong, which converts the extras field map to a MusicInfo.
     */
    private static final Gson GSON = new Gson();

    /** The queue handed over by play(), set on the service once the controller connects. */
    private static List<MusicInfo> pendingSongs;
    /**
     * Start index within pendingSongs. Both fields are static, so they outlive the activity that
     * called play(), and onControllerConnected consumes them together.
     */
    private static int pendingIndex;

    /**
     * Main-thread handler. It carries the progress ticker, the lyric coordinator's delayed tasks,
     * the control timers and every background reply posted back here. onDestroy clears all of it
     * at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that removeCallbacks can find it. A fresh method reference on each
     * call would never match the posted one.
     */
    private final Runnable progressTicker = this::updateProgress;
    /**
     * Single thread on which PlatformLyricScraper does its work. onDestroy shuts it down with
     * shutdownNow.
     */
    private final ExecutorService scrapeWorker = Executors.newSingleThreadExecutor();

    private AppSettingsPreferences settings;
    private MediaControllerConnection connection;
    /**
     * Null until the connection callback runs, so every button handler and updateProgress check it
     * first.
     */
    MediaController controller;
    private PlayerArtworkLoader artworkLoader;
    private PlayerControlsStateMachine controls;
    LyricPlaybackState lyricState;
    private LyricRequestCoordinator lyricCoordinator;

    private TextView tvTitle;
    private TextView tvArtist;
    private TextView tvNoLyrics;
    private ImageButton btnPlayPause;
    private ImageButton btnFavorite;
    private View optionMenu;
    private VinylTurntableView vinylView;
    private AsciiRibbonView ribbonView;
    WaveformProgressView waveformView;
    private SpatialLyricsView lyricsView;

    /**
     * The item last drawn by showTrack. It is compared by identity, both to skip a repeated item
     * and to drop a favorite reply that arrives for an older track.
     */
    private MediaItem currentItem;
    /**
     * True when the browse-motion setting is STILL. It stops the vinyl spin and the ribbon and
     * waveform animations.
     */
    private boolean stillMotion;

    /**
     * Added to the controller in onControllerConnected and removed in onDestroy, before the
     * connection is dropped.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            showTrack(mediaItem);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            showPlaying(isPlaying);
        }
    };

    /** Plays songs from startIndex on MusicService and opens the player screen. */
    public static void play(Context context, List<MusicInfo> songs, int startIndex) {
        // The list is copied, so later changes to the caller's list do not change the queue that
        // will be set.
        pendingSongs = new ArrayList<>(songs);
        pendingIndex = startIndex;
        Intent intent = new Intent(context, PlayerActivity.class);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        settings = new AppSettingsPreferences(this);
        tvTitle = findViewById(R.id.tvTitle);
        tvArtist = findViewById(R.id.tvArtist);
        tvNoLyrics = findViewById(R.id.tvNoLyrics);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnFavorite = findViewById(R.id.btnFavorite);
        optionMenu = findViewById(R.id.layoutOptionMenu);
        vinylView = findViewById(R.id.vinylTurntableView);
        ribbonView = findViewById(R.id.asciiRibbonView);
        waveformView = findViewById(R.id.waveformProgressView);
        lyricsView = findViewById(R.id.spatialLyricsView);

        artworkLoader = new PlayerArtworkLoader(this, (ImageView) findViewById(R.id.ivBlurBackground),
                vinylView, ribbonView);
        // The controls state machine gets the shared handler for its hide timer, which onDestroy
        // clears together with everything else.
        controls = new PlayerControlsStateMachine(findViewById(R.id.layoutBottomControls), handler);
        waveformView.setOnSeekListener(positionMs -> {
            if (controller != null) controller.seekTo(positionMs);
        });
        btnPlayPause.setOnClickListener(v -> {
            if (controller == null) return;
            if (controller.isPlaying()) controller.pause(); else controller.play();
        });
        findViewById(R.id.btnNext).setOnClickListener(v -> {
            if (controller != null) controller.seekToNext();
        });
        findViewById(R.id.btnPrev).setOnClickListener(v -> {
            if (controller != null) controller.seekToPrevious();
        });
        btnFavorite.setOnClickListener(v -> toggleFavorite());

        // The labels act both as the list rows and as keys. A click turns the row index into a
        // label and then into an action, so the two must stay in the same order.
        List<String> labels = PlayerOptionActions.labels();
        RecyclerView options = findViewById(R.id.rvOptions);
        options.setLayoutManager(new LinearLayoutManager(this));
        TextListAdapter optionAdapter = new TextListAdapter(R.layout.item_player_option, R.id.tvOptionName,
                index -> {
                    // The menu is hidden before the action runs, so a dialog or toast opened by
                    // the action is not left behind an open menu.
                    optionMenu.setVisibility(View.GONE);
                    perform(PlayerOptionActions.actionFor(labels.get(index)));
                });
        optionAdapter.setItems(labels);
        options.setAdapter(optionAdapter);

        LyricTimingPreferences timing = new LyricTimingPreferences(this);
        LrcLyricFormat lrc = new LrcLyricFormat();
        // Adapts LyricTimingPreferences to the store the lyric state uses, so each timing offset
        // is persisted per source and songmid pair.
        lyricState = new LyricPlaybackState(lrc, new LyricPlaybackState.TimingStore() {
            @Override public long get(String source, String songmid) { return timing.getAdjustmentMs(source, songmid); }
            @Override public void set(String source, String songmid, long offsetMs) { timing.setAdjustmentMs(source, songmid, offsetMs); }
        });
        // Null when no music backend is configured. In that case serverGateway fails each server
        // request at once.
        LyricCatalogActions serverLyrics = MusicApiProvider.get(this) == null ? null : new LyricCatalogActions(this);
        DirectHttpTransport transport = new DirectHttpTransport();
        List<DirectPlatformCatalog> catalogs = Arrays.asList(new KgCatalog(transport), new MgCatalog(transport));
        // The scheduler posts a task on the main handler with the requested delay and returns a
        // Cancelable that removes that exact task. The scraper does its work on scrapeWorker and
        // reports on the main executor.
        lyricCoordinator = new LyricRequestCoordinator(
                (request, callback) -> serverGateway(serverLyrics, request, callback),
                new PlatformLyricScraper(catalogs, scrapeWorker, ContextCompat.getMainExecutor(this)),
                (delayMs, task) -> {
                    handler.postDelayed(task, delayMs);
                    return () -> handler.removeCallbacks(task);
                },
                lrc, new LyricListener());

        // Connection callbacks are delivered only while the guard reports that the activity is
        // neither finishing nor destroyed. A connection error produces only a toast.
        connection = new MediaControllerConnection(this, () -> !isFinishing() && !isDestroyed(),
                this::onControllerConnected,
                error -> Toast.makeText(this, "无法连接播放服务", Toast.LENGTH_SHORT).show());
        connection.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings are read again on each resume, so changes made on another screen take effect
        // when the player comes back.
        applySettings();
        vinylView.onHostResume();
        lyricsView.onHostResume();
        // Restarts the ticker that onPause removed. This does nothing until a controller exists.
        updateProgress();
        controls.reveal();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(progressTicker);
        vinylView.onHostPause();
        lyricsView.onHostPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the ticker, any pending lyric timeouts and any posted replies before the views go
        // away. onMain also checks isDestroyed when a reply runs.
        handler.removeCallbacksAndMessages(null);
        controls.dispose();
        lyricCoordinator.cancel();
        artworkLoader.close();
        scrapeWorker.shutdownNow();
        // The listener is removed before disconnecting, so no player callback reaches this
        // destroyed screen.
        if (controller != null) controller.removeListener(playerListener);
        connection.disconnect();
        super.onDestroy();
    }

    /** Every key while the controls show restarts their hide timer, keys a focused view consumes too. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN counts, so one press restarts the timer once and its matching key-up
        // does not restart it again.
        if (event.getAction() == KeyEvent.ACTION_DOWN && controls.isDisplayed()) controls.onInteraction();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key always opens the option list and moves focus into it, so arrow keys then
        // move through the options.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            optionMenu.setVisibility(View.VISIBLE);
            optionMenu.findViewById(R.id.rvOptions).requestFocus();
            return true;
        }
        // While the menu is open, back closes only the menu and leaves the screen open.
        if (keyCode == KeyEvent.KEYCODE_BACK && optionMenu.getVisibility() == View.VISIBLE) {
            optionMenu.setVisibility(View.GONE);
            return true;
        }
        // With the menu hidden, a key that onRevealKey accepts only reveals the controls and is
        // consumed. Any other key counts as an interaction and goes on to the default handling.
        if (optionMenu.getVisibility() != View.VISIBLE && controls.onRevealKey(keyCode)) return true;
        controls.onInteraction();
        return super.onKeyDown(keyCode, event);
    }

    private void onControllerConnected(MediaController connected) {
        controller = connected;
        controller.addListener(playerListener);
        // The pending queue is applied only once and then cleared. A later connection, or an
        // opening without play(), keeps whatever the service is already playing.
        if (pendingSongs != null) {
            controller.setMediaItems(SongMediaItems.fromAll(pendingSongs), pendingIndex, 0L);
            controller.prepare();
            controller.play();
            pendingSongs = null;
        }
        // The screen is synced to the controller's current state, because the transition callback
        // may have fired before the listener was added.
        showTrack(controller.getCurrentMediaItem());
        showPlaying(controller.isPlaying());
        updateProgress();
    }

    /** Keep screen on, lyric translation and browse motion, read again whenever the screen returns. */
    private void applySettings() {
        if (settings.isKeepScreenOnEnabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        boolean translation = settings.isLyricTranslationEnabled();
        // The lyrics are redrawn only when the translation setting actually changed, not on every
        // resume.
        if (translation != lyricState.isTranslationEnabled()) {
            showLyrics(lyricState.setTranslationEnabled(translation));
        }
        stillMotion = settings.getBrowseMotion() == AppSettingsPreferences.BrowseMotion.STILL;
        ribbonView.setAnimationEnabled(!stillMotion);
        waveformView.setAnimationEnabled(!stillMotion);
        // Re-applies the play state, so the vinyl spin follows the new stillMotion value at once.
        showPlaying(controller != null && controller.isPlaying());
    }

    private void showTrack(MediaItem item) {
        // The identity check skips the repeat that happens when onControllerConnected and a
        // transition callback deliver the same item, so lyrics and the favorite check load once
        // per track.
        if (item == null || item == currentItem) return;
        currentItem = item;
        MediaMetadata metadata = item.mediaMetadata;
        tvTitle.setText(metadata.title);
        tvArtist.setText(TextUtils.isEmpty(metadata.artist) ? "未知艺术家" : metadata.artist);
        if (metadata.artworkUri != null) {
            artworkLoader.loadMetadata(metadata.artworkUri);
        } else {
            // With no artwork URI, the old picture is cleared and a scraped one is prepared.
            // onExternalResult later loads a scraped picture only for such items.
            artworkLoader.clear();
            artworkLoader.prepareScrapedFallback();
        }
        // The icon is reset to the outline until the favorite reply arrives; a failed reply leaves
        // it that way.
        btnFavorite.setImageResource(R.drawable.ic_favorite_border);
        MusicInfo song = currentSong();
        // The lyric state learns the new source and songmid before loading starts, so the timing
        // offset stored for this song applies to the lyrics that arrive.
        lyricState.onTrack(song.getSource(), song.getSongmid());
        loadLyrics(false);
        LxApiService api = MusicApiProvider.get(this);
        if (api != null) {
            playlistActions(api).loadData(onMain(new PlaylistActions.Callback<ListData>() {
                @Override public void onSuccess(ListData data) {
                    // The reply is used only if this item is still current, so a slow answer for a
                    // skipped track cannot mark the wrong song.
                    if (item == currentItem) showFavorite(PlaylistMutations.isFavorite(data.getLoveList(), song));
                }
                @Override public void onFailure(PlaylistActions.Failure failure) { }
            }));
        }
    }

    private void showPlaying(boolean playing) {
        btnPlayPause.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        // Only the vinyl spin is gated here by stillMotion. The ribbon and waveform get the raw
        // playing flag, because applySettings already disabled their animation.
        vinylView.setPlaying(playing && !stillMotion);
        ribbonView.setPlaying(playing);
        waveformView.setPlaying(playing);
    }

    private void showFavorite(boolean favorite) {
        btnFavorite.setImageResource(favorite ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
    }

    private void updateProgress() {
        // The pending tick is removed first, so calls from showLyrics, adjustTiming, onResume and
        // the ticker itself leave exactly one tick scheduled. Without a controller nothing is
        // rescheduled.
        handler.removeCallbacks(progressTicker);
        if (controller == null) return;
        long duration = controller.getDuration();
        long position = controller.getCurrentPosition();
        // An unknown duration (C.TIME_UNSET) is passed as 0.
        waveformView.setProgress(position, duration == C.TIME_UNSET ? 0L : duration);
        LyricPlaybackState.PositionUpdate update = lyricState.updatePosition(position);
        // The lyric view is touched only when the active line changed, and the update decides
        // whether the move is animated.
        if (update.isChanged()) lyricsView.setCurrentIndex(update.getActiveIndex(), update.shouldAnimate());
        handler.postDelayed(progressTicker, PROGRESS_INTERVAL_MS);
    }

    /** The queue item's song, rebuilt from the fields PlaybackExtrasMapper put in its extras. */
    private MusicInfo currentSong() {
        Bundle extras = currentItem == null ? null : currentItem.mediaMetadata.extras;
        // The extras become a field map, then a Gson JSON tree, then a MusicInfo, so each map key
        // fills the MusicInfo field of the same name.
        return GSON.fromJson(GSON.toJsonTree(PlatformLyricScraper.songFields(extras)), MusicInfo.class);
    }

    private void loadLyrics(boolean forceExternal) {
        if (currentItem == null) return;
        MusicInfo song = currentSong();
        // Falls back to the item's metadata title when the extras carry no song name.
        String name = song.getName() == null ? String.valueOf(currentItem.mediaMetadata.title) : song.getName();
        // The artist is taken from the text on screen, so a name entered through editArtist is
        // used by the next FORCE_SCRAPE request.
        lyricCoordinator.load(new LyricRequestCoordinator.Request(song.getSource(), song.getSongmid(),
                currentItem.mediaId, name, PlayerOptionActions.editableArtist(tvArtist.getText().toString()),
                PlatformLyricScraper.songFields(currentItem.mediaMetadata.extras), forceExternal));
    }

    /** Server replies are handed on on the main thread, where the coordinator and the views live. */
    private LyricRequestCoordinator.Cancelable serverGateway(LyricCatalogActions serverLyrics,
            LyricRequestCoordinator.Request request, LyricRequestCoordinator.ServerCallback callback) {
        // With no backend, the request fails at once and the returned Cancelable does nothing,
        // because there is nothing to stop.
        if (serverLyrics == null) {
            callback.onFailure("未配置音乐后端");
            return () -> { };
        }
        return serverLyrics.request(request.getParams(), new LyricCatalogActions.Callback() {
            @Override public void onSuccess(String lyric, String lxlyric, String tlyric) {
                handler.post(() -> callback.onSuccess(lyric, lxlyric, tlyric));
            }
            @Override public void onFailure(String message) { handler.post(() -> callback.onFailure(message)); }
        });
    }

    /** Hands a library reply on on the main thread, while the screen is alive. */
    private <T> PlaylistActions.Callback<T> onMain(PlaylistActions.Callback<T> callback) {
        return new PlaylistActions.Callback<T>() {
            // isDestroyed is checked when the posted runnable runs, not when the reply arrives, so
            // a reply that lands just before destruction is still dropped.
            @Override public void onSuccess(T value) { handler.post(() -> { if (!isDestroyed()) callback.onSuccess(value); }); }
            @Override public void onFailure(PlaylistActions.Failure failure) { handler.post(() -> { if (!isDestroyed()) callback.onFailure(failure); }); }
        };
    }

    private void showLyrics(LyricPlaybackState.Presentation presentation) {
        // Only a TIMED presentation fills the lyric view. Any other kind empties it and shows the
        // text view instead: UNTIMED shows its plain text and the rest show the no-lyrics text.
        lyricsView.setLyrics(presentation.getKind() == LyricPlaybackState.Kind.TIMED
                ? presentation.getLines() : new ArrayList<>());
        tvNoLyrics.setVisibility(presentation.getKind() == LyricPlaybackState.Kind.TIMED ? View.GONE : View.VISIBLE);
        tvNoLyrics.setText(presentation.getKind() == LyricPlaybackState.Kind.UNTIMED ? presentation.getText() : "暂无歌词");
        // Recomputes the active line against the new lines right away, without waiting for the
        // next tick.
        updateProgress();
    }

    private final class LyricListener implements LyricRequestCoordinator.Listener {
        @Override public void onLoading(LyricRequestCoordinator.Request request) {
            // Clears the old song's lyrics first, then replaces the no-lyrics text that showLyrics
            // set with the loading text.
            showLyrics(lyricState.setLyrics("", "", settings.isLyricTranslationEnabled()));
            tvNoLyrics.setText("歌词加载中...");
        }

        @Override public void onServerLyrics(LyricRequestCoordinator.Request request, String lyrics, String translatedLyrics) {
            showLyrics(lyricState.setLyrics(lyrics, translatedLyrics, settings.isLyricTranslationEnabled()));
        }

        @Override public void onExternalResult(LyricRequestCoordinator.Request request, String artist, String picUrl, String lyrics) {
            // A scraped artist replaces the shown one only when it is non-empty.
            if (!artist.isEmpty()) tvArtist.setText(artist);
            // A scraped picture is used only when the item has no artwork of its own, so metadata
            // artwork is never replaced.
            if (!picUrl.isEmpty() && currentItem != null && currentItem.mediaMetadata.artworkUri == null) {
                artworkLoader.loadScraped(picUrl);
            }
            // Scraped lyrics carry no translation, so an empty translation is passed.
            showLyrics(lyricState.setLyrics(lyrics, "", settings.isLyricTranslationEnabled()));
        }

        @Override public void onError(LyricRequestCoordinator.Request request, String message) {
            showLyrics(lyricState.setLyrics("", "", settings.isLyricTranslationEnabled()));
        }

        @Override public void onTimeout(LyricRequestCoordinator.Request request) {
            // A timeout is shown exactly like an error: the lyrics are cleared and the no-lyrics
            // text appears.
            onError(request, null);
        }
    }

    private void perform(PlayerOptionActions.Action action) {
        // A label with no matching action does nothing.
        if (action == null) return;
        switch (action) {
            case ADD_TO_PLAYLIST: addToPlaylist(); break;
            case EDIT_ARTIST: editArtist(); break;
            case FORCE_SCRAPE: loadLyrics(true); break;
            case ADVANCE_LYRICS: adjustTiming(TIMING_STEP_MS); break;
            case DELAY_LYRICS: adjustTiming(-TIMING_STEP_MS); break;
            case RESET_LYRIC_TIMING:
                // After a reset, adjustTiming(0) only reports the resulting offset and refreshes
                // the lyric line.
                lyricState.resetTiming();
                adjustTiming(0L);
                break;
            case SAVE_LYRICS: toast("暂不支持保存歌词"); break;
        }
    }

    /** A positive offset shows each line earlier. */
    private void adjustTiming(long deltaMs) {
        // A zero delta reads the offset without changing it. For example, an offset of -500 ms is
        // shown as -0.50 seconds by the %+.2f format below.
        long offset = deltaMs == 0L ? lyricState.getOffsetMs() : lyricState.adjustTiming(deltaMs);
        // Locale.ROOT keeps the decimal point as '.' whatever the device locale is.
        toast(String.format(java.util.Locale.ROOT, "歌词时间偏移 %+.2f 秒", offset / 1000f));
        updateProgress();
    }

    private void editArtist() {
        EditText input = new EditText(this);
        input.setText(PlayerOptionActions.editableArtist(tvArtist.getText().toString()));
        new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle("修改歌手名")
                .setView(input)
                .setPositiveButton("确定", (d, which) -> {
                    // The input is trimmed, and an empty result shows the unknown-artist text.
                    // Only the view changes, and loadLyrics reads it from there.
                    String artist = input.getText().toString().trim();
                    tvArtist.setText(artist.isEmpty() ? "未知艺术家" : artist);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void addToPlaylist() {
        PlaylistActions actions = playlistActions();
        if (actions == null || currentItem == null) return;
        MusicInfo song = currentSong();
        // First loads the names of the user's playlists, then offers them in a dialog. The chosen
        // index selects the name that addSong receives.
        actions.loadChoices(onMain(new PlaylistActions.Callback<List<String>>() {
            @Override public void onSuccess(List<String> names) {
                new AlertDialog.Builder(PlayerActivity.this, R.style.CustomAlertDialog)
                        .setTitle("加入歌单")
                        .setItems(names.toArray(new String[0]), (d, which) ->
                                actions.addSong(names.get(which), song, onMain(new PlaylistActions.Callback<PlaylistActions.AddResult>() {
                                    @Override public void onSuccess(PlaylistActions.AddResult result) {
                                        toast("已加入「" + result.getPlaylistName() + "」");
                                    }
                                    @Override public void onFailure(PlaylistActions.Failure failure) { showFailure(failure); }
                                })))
                        .show();
            }
            @Override public void onFailure(PlaylistActions.Failure failure) { showFailure(failure); }
        }));
    }

    private void toggleFavorite() {
        PlaylistActions actions = playlistActions();
        if (actions == null || currentItem == null) return;
        // The icon and the toast follow the favorite state in the reply, not the state shown
        // before the tap.
        actions.toggleFavorite(currentSong(), onMain(new PlaylistActions.Callback<PlaylistActions.FavoriteResult>() {
            @Override public void onSuccess(PlaylistActions.FavoriteResult result) {
                showFavorite(result.isFavorite());
                toast(result.isFavorite() ? "已加入我的喜欢" : "已从我的喜欢移除");
            }
            @Override public void onFailure(PlaylistActions.Failure failure) { showFailure(failure); }
        }));
    }

    private PlaylistActions playlistActions() {
        LxApiService api = MusicApiProvider.get(this);
        // Without a backend this shows a toast and returns null, and the callers then stop.
        if (api == null) toast("未配置音乐后端");
        return api == null ? null : playlistActions(api);
    }

    private PlaylistActions playlistActions(LxApiService api) {
        // A new PlaylistActions is built on each call from the stored username, password and
        // token.
        return new PlaylistActions(api, LxRetrofitClient.getUsername(this), LxRetrofitClient.getPassword(this),
                LxRetrofitClient.getToken(this));
    }

    private void showFailure(PlaylistActions.Failure failure) {
        // Only NO_PLAYLISTS and DUPLICATE_SONG get their own message; every other kind shows the
        // generic failure toast.
        switch (failure.getKind()) {
            case NO_PLAYLISTS: toast("还没有歌单"); break;
            case DUPLICATE_SONG: toast("歌单里已有这首歌"); break;
            default: toast("操作失败");
        }
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
