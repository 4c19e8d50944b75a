/*
 * Shows one settings detail page, picked by a string extra, as a list of rows built by
 * SettingsDetailPageModels and shown through SettingsAdapter. Segment and row callbacks from the
 * adapter either write preferences directly or start confirmations, source mutations, sleep-timer
 * commands or cache work. Sleep-timer state comes over a media controller that is connected only
 * while the activity is started on the sleep-timer page. Cache measuring and clearing run on one
 * background thread and post the results back to the UI thread. Every state change ends in
 * renderRows, which rebuilds the whole list from the current fields and then places focus.
 */
package top.beldator.musictv.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import top.beldator.musictv.R;
import top.beldator.musictv.player.session.MediaControllerConnection;
import top.beldator.musictv.player.settings.SleepTimerContract;
import top.beldator.musictv.settings.AppCacheManager;
import top.beldator.musictv.settings.AppSettingsPreferences;
import top.beldator.musictv.settings.LxServerAccountActions;
import top.beldator.musictv.settings.SettingsItem;
import top.beldator.musictv.source.SourceRuntimeManager;
import top.beldator.musictv.source.SourceSettingsMutations;
import top.beldator.musictv.ui.background.FluidBackgroundView;
import top.beldator.musictv.ui.common.DialogHelper;
import top.beldator.musictv.ui.common.FocusAnimationHelper;

public final class SettingsDetailActivity extends AppCompatActivity
  implements SettingsAdapter.Listener {

  /**
   * Page identifiers passed through intent(); onCreate, onStart and onSegmentChanged compare
   * detailType against them, and pageModels receives the same string to choose the title and rows.
   */
  public static final String TYPE_CONNECTION = "connection";
  public static final String TYPE_CACHE = "cache";
  public static final String TYPE_SLEEP_TIMER = "sleep_timer";
  public static final String TYPE_QUALITY = "quality";
  public static final String TYPE_BROWSE_MOTION = "browse_motion";
  public static final String TYPE_HELP = "help";
  public static final String TYPE_ABOUT = "about";

  private static final String EXTRA_DETAIL_TYPE = "settings_detail_type";

  /**
   * A single thread runs measure and clear tasks one at a time, in submission order; onDestroy
   * calls shutdownNow, so queued tasks are dropped when the page is destroyed.
   */
  private final ExecutorService cacheExecutor = Executors.newSingleThreadExecutor();

  private String detailType;
  private FluidBackgroundView fluidBackground;
  private RecyclerView list;
  private SettingsAdapter adapter;
  private AppSettingsPreferences settings;
  private SettingsDetailPageModels pageModels;
  /**
   * Stays -1 until measureCache or clearCache stores a measured size, and is passed as-is into
   * rowsFor.
   */
  private long cacheBytes = -1L;
  /**
   * These three fields mirror the last timer state decoded from the session; until the first reply
   * they are "off", 0 and 0.
   */
  private String sleepMode = "off";
  private int sleepValue;
  private int sleepRemaining;
  private MediaControllerConnection controllerConnection;
  private MediaController mediaController;

  public static Intent intent(Context context, String detailType) {
    return new Intent(context, SettingsDetailActivity.class)
      .putExtra(EXTRA_DETAIL_TYPE, detailType);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    detailType = getIntent().getStringExtra(EXTRA_DETAIL_TYPE);
    // A missing extra falls back to the about page instead of rendering with a null type.
    if (detailType == null) detailType = TYPE_ABOUT;
    setContentView(R.layout.activity_settings_detail);
    settings = new AppSettingsPreferences(this);
    pageModels = new SettingsDetailPageModels(this, settings);
    fluidBackground = findViewById(R.id.fluidBackground);
    TextView title = findViewById(R.id.tvTitle);
    title.setText(pageModels.titleFor(detailType));
    ImageButton back = findViewById(R.id.btnBack);
    back.setOnClickListener(v -> finish());
    FocusAnimationHelper.applyFocusAnimation(
      back,
      FocusAnimationHelper.Profile.ICON
    );

    list = findViewById(R.id.rvSettingsDetail);
    list.setLayoutManager(new LinearLayoutManager(this));
    // renderRows resubmits the full list on every change; with no item animator those updates are
    // not animated.
    list.setItemAnimator(null);
    adapter = new SettingsAdapter(this);
    adapter.setTopBoundaryFocusTarget(back);
    list.setAdapter(adapter);
    // From the back button, D-pad right or down on key-down moves focus into the list; key-up
    // events and other keys return false and get default handling.
    back.setOnKeyListener((v, keyCode, event) -> {
      if (
        event.getAction() != KeyEvent.ACTION_DOWN || (
          keyCode != KeyEvent.KEYCODE_DPAD_RIGHT &&
          keyCode != KeyEvent.KEYCODE_DPAD_DOWN
        )
      ) {
        return false;
      }
      adapter.requestFirstInteractiveFocus(list);
      return true;
    });
    // Renders the initial rows; onResume renders again right after, so a fresh page is built
    // twice.
    renderRows(null);
    // Only the cache page needs a size, so measuring starts only for that type.
    if (TYPE_CACHE.equals(detailType)) measureCache();
  }

  @Override protected void onResume() {
    super.onResume();
    if (fluidBackground != null) fluidBackground.resumeRendering();
    // Rebuilding on resume picks up preference changes made elsewhere, for example after returning
    // from the connection setup screen.
    if (adapter != null) renderRows(null);
  }

  @Override protected void onStart() {
    super.onStart();
    // onStop disconnects, so every start reconnects; the connection object is created once and
    // reused.
    if (TYPE_SLEEP_TIMER.equals(detailType)) connectSleepController();
  }

  @Override protected void onStop() {
    if (controllerConnection != null) controllerConnection.disconnect();
    // Clearing the controller makes sendSleepCommand show the unavailable toast until the next
    // connection succeeds.
    mediaController = null;
    super.onStop();
  }

  @Override protected void onPause() {
    if (fluidBackground != null) fluidBackground.pauseRendering();
    super.onPause();
  }

  @Override protected void onDestroy() {
    cacheExecutor.shutdownNow();
    super.onDestroy();
  }

  @Override public void onToggleChanged(SettingsItem item, boolean on) {}

  /**
   * Segment indices map by position onto the local arrays; for example index 2 on quality_choice
   * stores LOSSLESS, and an out-of-range index stores nothing but still re-renders.
   */
  @Override public void onSegmentChanged(SettingsItem item, int index) {
    if ("quality_choice".equals(item.key)) {
      AppSettingsPreferences.AudioQuality[] values = {
        AppSettingsPreferences.AudioQuality.QUALITY_128K,
        AppSettingsPreferences.AudioQuality.QUALITY_320K,
        AppSettingsPreferences.AudioQuality.LOSSLESS };
      if (index >= 0 && index < values.length)
        settings.setPreferredQuality(values[index]);
    } else if ("motion_choice".equals(item.key)) {
      AppSettingsPreferences.BrowseMotion[] values = {
        AppSettingsPreferences.BrowseMotion.STANDARD,
        AppSettingsPreferences.BrowseMotion.REDUCED,
        AppSettingsPreferences.BrowseMotion.STILL };
      if (index >= 0 && index < values.length)
        settings.setBrowseMotion(values[index]);
    } else if ("sleep_minutes".equals(item.key)) {
      // Index 0 maps to 0 minutes and is sent as mode "off"; index 2 is sent as "minutes" with 60.
      int[] values = { 0, 30, 60, 90 };
      if (index >= 0 && index < values.length) {
        setSleepTimer(
          values[index] == 0 ? "off" : "minutes",
          values[index]);
      }
      // Sleep rows are not re-rendered here; they change only when the session reply reaches
      // applySleepState.
      return;
    } else if ("sleep_songs".equals(item.key)) {
      int[] values = { 1, 3, 5, 10 };
      if (index >= 0 && index < values.length) {
        setSleepTimer("songs", values[index]);
      }
      return;
    }
    renderRows(item.key);
  }

  /**
   * Moving left from any row sends focus to the back button; the result of requestFocus becomes
   * the return value.
   */
  @Override public boolean onMoveLeft(SettingsItem item) {
    return findViewById(R.id.btnBack).requestFocus();
  }

  /**
   * Keys not listed below are ignored.
   */
  @Override public void onItemActivated(SettingsItem item) {
    if ("configure_connection".equals(item.key)) {
      launchConnectionSetup(false);
    } else if ("switch_connection".equals(item.key)) {
      launchConnectionSetup(true);
    } else if ("clear_cache".equals(item.key)) {
      confirmClearCache(item.key);
    } else if ("server_sign_out".equals(item.key)) {
      confirmServerSignOut(item.key);
    } else if ("source_rollback".equals(item.key)) {
      rollbackSource(item.key);
    } else if ("remove_source".equals(item.key)) {
      confirmRemoveSource(item.key);
    }
  }

  /**
   * Focus goes to the row with focusKey when one is given, otherwise to the first interactive row.
   */
  private void renderRows(String focusKey) {
    adapter.submitList(pageModels.rowsFor(
      detailType, sleepMode, sleepValue, sleepRemaining, cacheBytes));
    if (focusKey != null) adapter.requestFocusByKey(list, focusKey);
    else adapter.requestFirstInteractiveFocus(list);
  }

  private void launchConnectionSetup(boolean switchMode) {
    startActivity(
      ConnectionSettingsActions.createSetupIntent(this, switchMode));
  }

  private void rollbackSource(String focusKey) {
    // A false result shows the failure toast and leaves the rows unchanged.
    if (!SourceSettingsMutations.rollback(this)) {
      Toast.makeText(
        this,
        R.string.settings_source_rollback_failed,
        Toast.LENGTH_SHORT).show();
      return;
    }
    Toast.makeText(
      this,
      R.string.settings_source_rollback_done,
      Toast.LENGTH_SHORT).show();
    renderRows(focusKey);
  }

  private void confirmRemoveSource(String focusKey) {
    DialogHelper.showConfirmDialog(this,
      getString(R.string.settings_remove_source),
      getString(R.string.settings_remove_source_dialog),
      getString(R.string.settings_remove),
      getString(R.string.settings_cancel),
      new DialogHelper.IDialogCallback() {
        @Override public void onConfirm() {
          // If removal fails the dialog just closes and the page stays; on success connection
          // setup opens and this page finishes.
          if (!SourceSettingsMutations.remove(SettingsDetailActivity.this)) {
            return;
          }
          launchConnectionSetup(false);
          finish();
        }

        @Override public void onCancel() {
          adapter.requestFocusByKey(list, focusKey);
        }
      });
  }

  private void confirmServerSignOut(String focusKey) {
    DialogHelper.showConfirmDialog(this,
      getString(R.string.settings_server_sign_out),
      getString(R.string.settings_server_sign_out_dialog),
      getString(R.string.settings_sign_out),
      getString(R.string.settings_cancel),
      new DialogHelper.IDialogCallback() {
        @Override public void onConfirm() {
          LxServerAccountActions.signOut(SettingsDetailActivity.this);
          Toast.makeText(
            SettingsDetailActivity.this,
            R.string.settings_server_signed_out,
            Toast.LENGTH_SHORT).show();
          // Re-rendering with the sign-out key keeps focus where the user was.
          renderRows(focusKey);
        }

        @Override public void onCancel() {
          adapter.requestFocusByKey(list, focusKey);
        }
      });
  }

  private void connectSleepController() {
    if (controllerConnection == null) {
      // The supplier reports whether the activity is still alive; on connect the controller is
      // stored and the current timer state is requested at once, while a connection error only
      // shows a toast.
      controllerConnection = new MediaControllerConnection(
        this,
        () -> !isFinishing() && !isDestroyed(),
        controller -> {
          mediaController = controller;
          requestSleepTimerState();
        },
        e -> Toast.makeText(
          SettingsDetailActivity.this,
          R.string.settings_sleep_unavailable,
          Toast.LENGTH_SHORT).show());
    }
    controllerConnection.connect();
  }

  private void requestSleepTimerState() {
    // A null optimisticMode means a failed read does not request another read, which would
    // otherwise repeat on every failure.
    sendSleepCommand("settings/sleep/get", Bundle.EMPTY, null);
  }

  private void setSleepTimer(String mode, int value) {
    // The encoded state always carries 0 remaining; mode serves only as a non-null marker so that
    // a failed set is followed by a fresh get.
    sendSleepCommand(
      "settings/sleep/set",
      SleepTimerContract.encode(
        new SleepTimerContract.State(mode, value, 0)),
      mode);
  }

  private void sendSleepCommand(String action, Bundle args, String optimisticMode) {
    // Copies the field so the null check and the send use the same controller even if onStop
    // clears the field.
    MediaController controller = mediaController;
    if (controller == null) {
      Toast.makeText(this, R.string.settings_sleep_unavailable, Toast.LENGTH_SHORT).show();
      return;
    }
    ListenableFuture<SessionResult> future = controller.sendCustomCommand(
      new SessionCommand(action, Bundle.EMPTY),
      args);
    // The listener runs on the main executor, so toasts and renderRows stay on the UI thread; a
    // non-success code is turned into an exception so it takes the same path as errors thrown by
    // get.
    future.addListener(() -> {
      try {
        SessionResult result = future.get();
        if (result.resultCode != SessionResult.RESULT_SUCCESS) {
          throw new IllegalStateException();
        }
        // On success the reply extras fully replace the local timer fields.
        applySleepState(result.extras);
      } catch (Exception ignored) {
        Toast.makeText(this, R.string.settings_sleep_update_failed, Toast.LENGTH_SHORT).show();
        // Re-read the real timer state after a failed change.
        if (optimisticMode != null) requestSleepTimerState();
      }
    }, ContextCompat.getMainExecutor(this));
  }

  private void applySleepState(Bundle extras) {
    SleepTimerContract.State state = SleepTimerContract.decode(extras);
    sleepMode = state.mode;
    sleepValue = state.value;
    sleepRemaining = state.remaining;
    renderRows(null);
  }

  private void measureCache() {
    // Measuring touches the file system, so it runs on cacheExecutor instead of the UI thread.
    cacheExecutor.execute(() -> {
      long bytes = AppCacheManager.measure(
        SourceRuntimeManager.temporaryDirectory(this),
        Glide.getPhotoCacheDir(this));
      runOnUiThread(() -> {
        // The result is dropped if the activity is finishing or destroyed, so no rows are rendered
        // on a page that is going away.
        if (isFinishing() || isDestroyed()) return;
        cacheBytes = bytes;
        renderRows("clear_cache");
      });
    });
  }

  private void confirmClearCache(String focusKey) {
    DialogHelper.showConfirmDialog(this,
      getString(R.string.settings_clear_cache_dialog_title),
      getString(R.string.settings_clear_cache_dialog_message),
      getString(R.string.settings_clear),
      getString(R.string.settings_cancel),
      new DialogHelper.IDialogCallback() {
        @Override public void onConfirm() {
          clearCache(focusKey);
        }

        @Override public void onCancel() {
          adapter.requestFocusByKey(list, focusKey);
        }
      });
  }

  private void clearCache(String focusKey) {
    cacheExecutor.execute(() -> {
      // Both directories are resolved before clearing so the measurement afterwards checks the
      // same paths.
      File audio = SourceRuntimeManager.temporaryDirectory(this);
      File images = Glide.getPhotoCacheDir(this);
      SourceRuntimeManager.get(this).clearTemporaryFiles();
      // Glide requires clearDiskCache to run off the main thread, which this executor provides.
      Glide.get(getApplicationContext()).clearDiskCache();
      long bytes = AppCacheManager.measure(audio, images);
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        cacheBytes = bytes;
        // Only a remaining size of exactly 0 counts as cleared; any leftover bytes show the
        // incomplete message instead.
        Toast.makeText(
          this,
          bytes == 0L
            ? R.string.settings_cache_cleared
            : R.string.settings_cache_clear_incomplete,
          Toast.LENGTH_SHORT).show();
        renderRows(focusKey);
      });
    });
  }
}
