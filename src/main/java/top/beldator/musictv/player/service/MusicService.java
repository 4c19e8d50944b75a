/*
 * Runs background playback. onCreate builds one ExoPlayer whose media requests pass through
 * PlaybackUrlResolver before the HTTP load, and whose decoded audio feeds a spectrum analyzer. It
 * then wraps the player in a MediaSession with a notification. A player listener skips failed
 * queue items when the setting allows it and reports natural track completions to the sleep timer.
 * Sleep-timer get and set commands are offered only to controllers that the access policy
 * approves, and timer changes are pushed out as session extras and a broadcast.
 */
package top.beldator.musictv.player.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import top.beldator.musictv.player.audio.PlaybackSpectrumAnalyzer;
import top.beldator.musictv.player.audio.PlaybackSpectrumBus;
import top.beldator.musictv.player.session.MediaControllerAccessPolicy;
import top.beldator.musictv.player.settings.FailedTrackRecovery;
import top.beldator.musictv.player.settings.SleepTimerContract;
import top.beldator.musictv.player.settings.SleepTimerController;
import top.beldator.musictv.player.url.PlaybackUrlResolver;
import top.beldator.musictv.settings.AppSettingsPreferences;
import top.beldator.musictv.ui.main.MainActivity;

public class MusicService extends MediaSessionService {
    private static final String TAG = "MusicService";

    private ExoPlayer player;
    private MediaSession mediaSession;
    private AppSettingsPreferences settingsPreferences;
    /**
     * Created in onCreate before the player and session exist. Its listener therefore guards
     * against a null player, and publishSleepTimerState guards against a null session.
     */
    private SleepTimerController sleepTimerController;
    /**
     * Tracks consecutive failures across queue items. It is reset once a track reaches READY or
     * the playlist changes, so a skip streak never carries over to a new queue.
     */
    private final FailedTrackRecovery failedTrackRecovery = new FailedTrackRecovery();
    private PlaybackSpectrumAnalyzer spectrumAnalyzer;

    @Override
    public void onCreate() {
        super.onCreate();
        this.settingsPreferences = new AppSettingsPreferences(this);
        // The timer runs its callbacks on the main looper, the same thread the player and session
        // are used on.
        this.sleepTimerController = new SleepTimerController(
                new Handler(Looper.getMainLooper()),
                new SleepTimerController.Listener() {
                    @Override
                    public void pausePlayback() {
                        if (player != null) {
                            player.pause();
                        }
                    }

                    @Override
                    public void publish(SleepTimerContract.State state) {
                        publishSleepTimerState(state);
                    }
                });

        // 1. 创建 HTTP 数据源工厂
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");

        // 2. 创建 URL 解析器
        PlaybackUrlResolver urlResolver = new PlaybackUrlResolver(this);

        // 3. 包装 HTTP 工厂使用 ResolvingDataSource
        ResolvingDataSource.Factory resolvingDataSourceFactory = new ResolvingDataSource.Factory(
                httpDataSourceFactory,
                urlResolver::resolve
        );

        // 4. 配置 AudioAttributes - 告诉 Android 这是音乐流
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();

        spectrumAnalyzer = new PlaybackSpectrumAnalyzer();
        // Overrides only the audio sink so that the spectrum analyzer runs as an audio processor
        // on the decoded PCM before output.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this) {
            @Override
            protected AudioSink buildAudioSink(
                    Context context,
                    boolean enableFloatOutput,
                    boolean enableAudioTrackPlaybackParams) {
                // If the sink cannot be built with the analyzer, it falls back to the default
                // sink. Playback continues without spectrum data instead of failing.
                try {
                    return new DefaultAudioSink.Builder(context)
                            .setEnableFloatOutput(enableFloatOutput)
                            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                            .setAudioProcessors(new AudioProcessor[]{spectrumAnalyzer})
                            .build();
                } catch (RuntimeException error) {
                    Log.w(TAG, "Spectrum analysis is unavailable for this audio output", error);
                    return super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams);
                }
            }
        };

        // 5. 创建 ExoPlayer，配置 MediaSourceFactory 来使用 DataSource
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this)
                        .setDataSourceFactory(resolvingDataSourceFactory))
                .setAudioAttributes(audioAttributes, true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();
        // Registered before the session is built, so failure skipping and sleep-timer tracking
        // apply from the first queued item.
        player.addListener(createServicePlayerListener());

        // 6. 创建 PendingIntent，点击通知栏时跳转到 MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed because the activity is started from a service context. SINGLE_TOP
        // reuses an existing MainActivity on top instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. UPDATE_CURRENT
        // refreshes an existing intent with request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // 7. 创建 MediaSession，设置 SessionActivity
        mediaSession = new MediaSession.Builder(this, player)
                .setSessionActivity(pendingIntent)
                .setId("io.example.tvplayer.session")
                .setCallback(createSessionCallback())
                .build();

        // Uses Media3's default media notification built from the session's player state.
        setMediaNotificationProvider(new DefaultMediaNotificationProvider.Builder(this).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY; // 确保服务在后台运行
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // If background playback is turned off, removing the task always pauses the player and
        // stops the service, whatever the play state.
        if (player != null && !settingsPreferences.isBackgroundPlaybackEnabled()) {
            player.pause();
            stopSelf();
            return;
        }
        // 如果播放器没有在播放，停止服务
        if (player != null && !player.getPlayWhenReady()) {
            // With background playback on, the service stays alive only while playback is
            // requested. A paused player lets it stop.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // The timer is closed first so that no pending countdown can pause or publish into a
        // session or player that is being released.
        if (sleepTimerController != null) {
            sleepTimerController.close();
        }
        if (mediaSession != null) {
            mediaSession.release();
            // Fields are set to null so that later listener calls see the objects as gone through
            // their null checks.
            mediaSession = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        spectrumAnalyzer = null;
        // Clears the shared spectrum bus so that its users are not left holding the last data from
        // a destroyed player.
        PlaybackSpectrumBus.getShared().clear();
        super.onDestroy();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session. Restricting private commands is done in the
        // session callback, not here.
        return mediaSession;
    }

    private Player.Listener createServicePlayerListener() {
        return new Player.Listener() {
            @Override
            public void onPlayerError(final PlaybackException error) {
                // With the setting off, errors are left to the player, which stays in its error
                // state.
                if (!settingsPreferences.isSkipFailedTracksEnabled()) {
                    return;
                }
                // Returns the queue index to jump to, or C.INDEX_UNSET once no further skip should
                // be tried.
                int index = failedTrackRecovery.recordFailureAndFindNext(
                        player.getCurrentMediaItemIndex(),
                        player.getMediaItemCount());
                if (index == C.INDEX_UNSET) {
                    return;
                }
                Log.w(TAG, "Skipping failed queue item at index " + player.getCurrentMediaItemIndex()
                        + " after " + error.getErrorCodeName());
                // After an error the player is idle. It must be prepared again after the seek
                // before play() can resume, so these three calls must stay in this order.
                player.seekToDefaultPosition(index);
                player.prepare();
                player.play();
            }

            @Override
            public void onPlaybackStateChanged(final int playbackState) {
                // Reaching READY means a track loaded, which ends the current failure streak.
                if (playbackState == Player.STATE_READY) {
                    failedTrackRecovery.reset();
                } else if (playbackState == Player.STATE_ENDED) {
                    // The last item ended on its own, so it counts as a natural completion for the
                    // sleep timer.
                    sleepTimerController.onNaturalCompletion();
                }
            }

            @Override
            public void onTimelineChanged(final Timeline timeline, final int reason) {
                // Only a playlist change resets recovery. Other timeline updates keep the current
                // failure count.
                if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) {
                    failedTrackRecovery.reset();
                }
            }

            @Override
            public void onMediaItemTransition(final MediaItem mediaItem, final int reason) {
                // AUTO and REPEAT are the transitions where a track played to its end. User seeks
                // and skips do not tick the sleep timer.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
                        || reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
                    sleepTimerController.onNaturalCompletion();
                }
            }
        };
    }

    private MediaSession.Callback createSessionCallback() {
        // These command objects are added to the permitted set in onConnect. Their action strings
        // must match the ones checked in onCustomCommand.
        final SessionCommand setSleepTimer = new SessionCommand(
                "settings/sleep/set",
                Bundle.EMPTY);
        final SessionCommand getSleepTimer = new SessionCommand(
                "settings/sleep/get",
                Bundle.EMPTY);
        return new MediaSession.Callback() {
            @Override
            public MediaSession.ConnectionResult onConnect(
                    final MediaSession session, final MediaSession.ControllerInfo controller) {
                MediaSession.ConnectionResult result = MediaSession.Callback.super
                        .onConnect(session, controller);
                // Controllers the policy does not approve keep the default command set and never
                // see the sleep-timer commands.
                if (!MediaControllerAccessPolicy.grantsPrivateCommands(
                        getPackageName(), controller.getPackageName())) {
                    return result;
                }
                // Approved controllers get the default session and player commands plus the two
                // sleep-timer commands.
                return MediaSession.ConnectionResult.accept(
                        result.availableSessionCommands.buildUpon()
                                .add(setSleepTimer)
                                .add(getSleepTimer)
                                .build(),
                        result.availablePlayerCommands);
            }

            @Override
            public ListenableFuture<SessionResult> onCustomCommand(
                    final MediaSession session,
                    final MediaSession.ControllerInfo controller,
                    final SessionCommand customCommand,
                    final Bundle args) {
                // The policy is checked again on every command, so a controller that was not
                // granted the commands gets a permission error even if it sends one.
                if (!MediaControllerAccessPolicy.grantsPrivateCommands(
                        getPackageName(), controller.getPackageName())) {
                    return Futures.immediateFuture(new SessionResult(SessionError.ERROR_PERMISSION_DENIED));
                }
                if ("settings/sleep/get".equals(customCommand.customAction)) {
                    return Futures.immediateFuture(new SessionResult(
                            SessionResult.RESULT_SUCCESS,
                            SleepTimerContract.encode(sleepTimerController.snapshot())));
                }
                if ("settings/sleep/set".equals(customCommand.customAction)) {
                    SleepTimerContract.State requested = SleepTimerContract.decode(args);
                    // A value the controller rejects gives ERROR_BAD_VALUE. Either way the reply
                    // carries the current timer snapshot, so the caller sees the state actually in
                    // force.
                    int result = sleepTimerController.set(requested.mode, requested.value)
                            ? SessionResult.RESULT_SUCCESS
                            : SessionError.ERROR_BAD_VALUE;
                    return Futures.immediateFuture(new SessionResult(
                            result,
                            SleepTimerContract.encode(sleepTimerController.snapshot())));
                }
                // Any other action falls through to Media3's default handling.
                return MediaSession.Callback.super.onCustomCommand(
                        session, controller, customCommand, args);
            }
        };
    }

    private void publishSleepTimerState(final SleepTimerContract.State state) {
        // The timer can publish before onCreate builds the session or after onDestroy clears it.
        // In either case the update is dropped.
        if (mediaSession == null) {
            return;
        }
        Bundle extras = SleepTimerContract.encode(state);
        // Stored as session extras, so a controller that connects later can read the current
        // state. The broadcast below notifies controllers that are already connected.
        mediaSession.setSessionExtras(extras);
        mediaSession.broadcastCustomCommand(
                new SessionCommand("settings/sleep/state", Bundle.EMPTY),
                extras);
    }
}
