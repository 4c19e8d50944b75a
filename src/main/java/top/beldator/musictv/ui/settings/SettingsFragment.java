/*
 * Builds and drives the TV settings screen: it assembles a flat list of section, route, toggle and
 * action rows from stored preferences and hands it to SettingsAdapter. The adapter calls back into
 * this fragment when a row is activated, toggled or left. Toggles write straight to
 * AppSettingsPreferences and re-render, while route and action rows open SettingsDetailActivity,
 * ConfigActivity or a confirm dialog and remember the row key so focus can return to it. While
 * resumed, it connects to the media session, asks for the sleep timer state with a custom command,
 * and re-renders when the reply arrives.
 */
package top.beldator.musictv.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

import top.beldator.musictv.R;
import top.beldator.musictv.catalog.lxserver.LxRetrofitClient;
import top.beldator.musictv.player.session.MediaControllerConnection;
import top.beldator.musictv.player.settings.SleepTimerContract;
import top.beldator.musictv.settings.AppSettingsPreferences;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.settings.LyricTimingPreferences;
import top.beldator.musictv.settings.SettingsItem;
import top.beldator.musictv.source.ImportedSource;
import top.beldator.musictv.source.SourceScriptStore;
import top.beldator.musictv.ui.common.DialogHelper;
import top.beldator.musictv.ui.main.MainActivity;
import top.beldator.musictv.ui.settings.connection.ConfigActivity;

public class SettingsFragment extends Fragment implements MainActivity.PrimaryPageKeyHandler, SettingsAdapter.Listener {
    private AppSettingsPreferences settings;
    private LyricTimingPreferences lyricTiming;
    private RecyclerView settingsList;
    private SettingsAdapter adapter;
    /**
     * Key of the row the user last acted on, set before leaving for another activity or dialog so
     * onResume can put focus back on that row after rebuilding the list; it is never cleared, so
     * later resumes keep refocusing it.
     */
    private String restoreFocusKey;
    private MediaControllerConnection controllerConnection;
    private MediaController mediaController;
    /**
     * Pending reply to the sleep-state command, also used as a token: a listener applies its
     * result only if its own future is still the one stored here.
     */
    private ListenableFuture<SessionResult> sleepStateFuture;

    /**
     * Last sleep timer state from the player, "off" until the first reply arrives;
     * sleepTimerSummary reads the mode "minutes" or "songs" and uses sleepRemaining as the count.
     */
    private String sleepMode = "off";
    private int sleepRemaining;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resource id 0 removes the view's background entirely.
        view.setBackgroundResource(0);
        settings = new AppSettingsPreferences(requireContext());
        lyricTiming = new LyricTimingPreferences(requireContext());
        settingsList = view.findViewById(R.id.layoutServerConfig);
        settingsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        // No item animator, so re-submitting the list after every change does not animate the
        // rows.
        settingsList.setItemAnimator(null);
        adapter = new SettingsAdapter(this);
        settingsList.setAdapter(adapter);
        renderRows();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null when no view exists (it is cleared in onDestroyView), and renderRows
        // would otherwise fail.
        if (adapter == null) {
            return;
        }
        // Rebuilt on every resume because a detail page, ConfigActivity or the player may have
        // changed the values the rows show.
        renderRows();
        if (restoreFocusKey != null) {
            adapter.requestFocusByKey(settingsList, restoreFocusKey);
        }
        // The connection object is created once and reconnected on each resume, since onPause
        // disconnects it.
        connectSleepController();
    }

    @Override
    public void onPause() {
        // Cancelling and nulling the pending request makes its listener's identity check fail, so
        // a late reply is not applied to a paused screen; cancel(false) does not interrupt a
        // running task.
        if (sleepStateFuture != null) {
            sleepStateFuture.cancel(false);
        }
        sleepStateFuture = null;
        if (controllerConnection != null) {
            controllerConnection.disconnect();
        }
        mediaController = null;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Drop view references; onResume and applySleepState check adapter for null before
        // rendering.
        settingsList = null;
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports every key as unhandled, leaving all key events to default handling.
        return false;
    }

    @Override
    public void onItemActivated(@NonNull SettingsItem item) {
        switch (item.key) {
            case "connection" -> {
                // With no backend chosen, the connection row opens ConfigActivity to set one up;
                // otherwise it opens the connection detail page. Both paths record the key for
                // refocusing.
                if (BackendPreferences.getMode(requireContext()) == BackendMode.NONE) {
                    restoreFocusKey = item.key;
                    startActivity(new Intent(requireContext(), ConfigActivity.class));
                } else {
                    openDetail("connection", item.key);
                }
            }
            case "quality" -> openDetail("quality", item.key);
            case "browse_motion" -> openDetail("browse_motion", item.key);
            case "sleep_timer" -> openDetail("sleep_timer", item.key);
            case "cache" -> openDetail("cache", item.key);
            case "clear_lyric_timing" -> confirmClearLyricTiming(item.key);
            case "about" -> openDetail("about", item.key);
            // This row's key differs from its detail type: "operation_guide" opens the "help"
            // page.
            case "operation_guide" -> openDetail("help", item.key);
            // Section rows and any other key do nothing.
            default -> {
            }
        }
    }

    @Override
    public void onToggleChanged(@NonNull SettingsItem item, boolean checked) {
        switch (item.key) {
            case "background_playback" -> settings.setBackgroundPlaybackEnabled(checked);
            case "skip_failed_tracks" -> settings.setSkipFailedTracksEnabled(checked);
            case "keep_screen_on" -> settings.setKeepScreenOnEnabled(checked);
            case "lyric_translation" -> settings.setLyricTranslationEnabled(checked);
            // Unknown keys return before re-rendering, so nothing is rebuilt or refocused.
            default -> {
                return;
            }
        }
        // Re-render so the row reflects the stored value, then request focus by key again because
        // the submitted list may rebind the focused row.
        restoreFocusKey = item.key;
        renderRows();
        adapter.requestFocusByKey(settingsList, item.key);
    }

    /**
     * Ignored; buildRows creates no segment rows.
     */
    @Override
    public void onSegmentChanged(@NonNull SettingsItem item, int selectedIndex) {
    }

    @Override
    public boolean onMoveLeft(@NonNull SettingsItem item) {
        // Moving left from any row jumps to the settings tab in the host activity; returns false
        // if the tab is missing or refuses focus.
        View tab = requireActivity().findViewById(R.id.tabSettings);
        return tab != null && tab.requestFocus();
    }

    private void renderRows() {
        adapter.submitList(buildRows());
    }

    /**
     * Row order here is the on-screen order, and the keys must match the cases in onItemActivated
     * and onToggleChanged for rows to respond.
     */
    private List<SettingsItem> buildRows() {
        List<SettingsItem> rows = new ArrayList<>();
        rows.add(SettingsItem.section("section_connection", getString(R.string.settings_section_connection)));
        rows.add(SettingsItem.route("connection", getString(R.string.settings_connection_title),
                connectionSummary(), connectionModeLabel()));

        rows.add(SettingsItem.section("section_playback", getString(R.string.settings_section_playback)));
        rows.add(SettingsItem.route("quality", getString(R.string.settings_quality_title),
                getString(R.string.settings_quality_summary), qualityLabel()));
        rows.add(SettingsItem.toggle("background_playback", getString(R.string.settings_background_playback_title),
                getString(R.string.settings_background_playback_summary), settings.isBackgroundPlaybackEnabled()));
        rows.add(SettingsItem.toggle("skip_failed_tracks", getString(R.string.settings_skip_failed_title),
                getString(R.string.settings_skip_failed_summary), settings.isSkipFailedTracksEnabled()));
        rows.add(SettingsItem.toggle("keep_screen_on", getString(R.string.settings_keep_screen_on_title),
                getString(R.string.settings_keep_screen_on_summary), settings.isKeepScreenOnEnabled()));
        rows.add(SettingsItem.route("sleep_timer", getString(R.string.settings_sleep_timer_title),
                getString(R.string.settings_sleep_timer_summary), sleepTimerSummary()));

        rows.add(SettingsItem.section("section_lyrics", getString(R.string.settings_section_lyrics)));
        rows.add(SettingsItem.toggle("lyric_translation", getString(R.string.settings_lyric_translation_title),
                getString(R.string.settings_lyric_translation_summary), settings.isLyricTranslationEnabled()));
        // With 0 stored timings the row shows the "none" text and its last argument is false; with
        // 3 it shows the plural string formatted with 3 and passes true.
        int timingCount = lyricTiming.count();
        rows.add(SettingsItem.action("clear_lyric_timing", getString(R.string.settings_clear_lyric_timing_title),
                timingCount == 0 ? getString(R.string.settings_no_lyric_timing)
                        : getResources().getQuantityString(R.plurals.settings_lyric_timing_count, timingCount, timingCount),
                timingCount > 0));
        rows.add(SettingsItem.route("browse_motion", getString(R.string.settings_browse_motion_title),
                getString(R.string.settings_browse_motion_summary), browseMotionLabel()));

        rows.add(SettingsItem.section("section_help", getString(R.string.settings_section_help)));
        // Routes with no current value pass null as their trailing label.
        rows.add(SettingsItem.route("operation_guide", getString(R.string.settings_operation_guide_title),
                getString(R.string.settings_operation_guide_summary), null));

        rows.add(SettingsItem.section("section_storage", getString(R.string.settings_section_storage)));
        rows.add(SettingsItem.route("cache", getString(R.string.settings_cache_title),
                getString(R.string.settings_cache_summary), null));
        rows.add(SettingsItem.route("about", getString(R.string.settings_about_title),
                getString(R.string.settings_about_summary), null));
        return rows;
    }

    /**
     * DIRECT_SOURCE and LXSERVER get their own labels; NONE and any other mode show "not
     * configured".
     */
    private String connectionModeLabel() {
        BackendMode mode = BackendPreferences.getMode(requireContext());
        if (mode == BackendMode.DIRECT_SOURCE) {
            return getString(R.string.settings_mode_direct);
        }
        if (mode == BackendMode.LXSERVER) {
            return getString(R.string.settings_mode_lxserver);
        }
        return getString(R.string.settings_not_configured);
    }

    private String connectionSummary() {
        BackendMode mode = BackendPreferences.getMode(requireContext());
        if (mode == BackendMode.DIRECT_SOURCE) {
            ImportedSource source = new SourceScriptStore(requireContext()).getActive();
            if (source == null) {
                return getString(R.string.settings_not_configured);
            }
            // A null or blank version shows the source name alone; a version of " 1.2 " is trimmed
            // to "1.2" and formatted together with the name.
            String version = source.metadata.version == null ? "" : source.metadata.version.trim();
            return version.isEmpty() ? source.metadata.name
                    : getString(R.string.settings_source_name_version, source.metadata.name, version);
        }
        if (mode == BackendMode.LXSERVER) {
            String serverUrl = LxRetrofitClient.getServerUrl(requireContext());
            String username = LxRetrofitClient.getUsername(requireContext());
            // An empty server URL counts as not configured whatever the username; the username is
            // appended only when non-empty.
            if (serverUrl.isEmpty()) {
                return getString(R.string.settings_not_configured);
            }
            return username.isEmpty() ? serverUrl
                    : getString(R.string.settings_server_user_summary, serverUrl, username);
        }
        // Reached for NONE or any other mode, prompting the user to choose a connection.
        return getString(R.string.settings_choose_connection_summary);
    }

    private String qualityLabel() {
        // Any quality other than 128K and lossless is shown with the 320 label.
        return switch (settings.getPreferredQuality()) {
            case QUALITY_128K -> getString(R.string.settings_quality_128);
            case LOSSLESS -> getString(R.string.settings_quality_lossless);
            default -> getString(R.string.settings_quality_320);
        };
    }

    private String browseMotionLabel() {
        // Any motion setting other than REDUCED and STILL is shown as standard.
        return switch (settings.getBrowseMotion()) {
            case REDUCED -> getString(R.string.settings_motion_reduced);
            case STILL -> getString(R.string.settings_motion_still);
            default -> getString(R.string.settings_motion_standard);
        };
    }

    /**
     * detailType selects the page SettingsDetailActivity shows; sourceKey is saved so focus
     * returns to the row that opened it.
     */
    private void openDetail(String detailType, String sourceKey) {
        restoreFocusKey = sourceKey;
        startActivity(SettingsDetailActivity.intent(requireContext(), detailType));
    }

    private void confirmClearLyricTiming(String sourceKey) {
        restoreFocusKey = sourceKey;
        DialogHelper.showConfirmDialog(requireContext(),
                getString(R.string.settings_clear_lyric_timing_dialog_title),
                getString(R.string.settings_clear_lyric_timing_dialog_message),
                getString(R.string.settings_clear),
                getString(R.string.settings_cancel),
                new DialogHelper.IDialogCallback() {
                    @Override
                    public void onConfirm() {
                        // Clears all stored timings, re-renders so the row shows the "none" text,
                        // then puts focus back on the row the dialog came from.
                        lyricTiming.clearAll();
                        renderRows();
                        adapter.requestFocusByKey(settingsList, sourceKey);
                    }

                    @Override
                    public void onCancel() {
                        // Focus is restored on cancel too, since the dialog had taken it.
                        adapter.requestFocusByKey(settingsList, sourceKey);
                    }
                });
    }

    private void connectSleepController() {
        if (controllerConnection == null) {
            // Created once and gated by isResumed; on connect it keeps the controller and sends
            // the "settings/sleep/get" custom command. The error callback does nothing, so the
            // summary keeps its last known state.
            controllerConnection = new MediaControllerConnection(requireContext(), this::isResumed,
                    controller -> {
                        mediaController = controller;
                        ListenableFuture<SessionResult> future = controller.sendCustomCommand(
                                new SessionCommand("settings/sleep/get", Bundle.EMPTY), Bundle.EMPTY);
                        sleepStateFuture = future;
                        future.addListener(() -> {
                            // Runs on the main thread; a reply is dropped if a newer request
                            // replaced it, onPause cleared it, or the fragment is no longer
                            // resumed.
                            if (sleepStateFuture != future || !isResumed()) {
                                return;
                            }
                            sleepStateFuture = null;
                            try {
                                // get() does not block here because the listener runs only after
                                // completion; it throws if the request failed or was cancelled,
                                // which the catch swallows.
                                applySleepState(future.get().extras);
                            } catch (Exception ignored) {
                                // Sleep timer state is optional; failures are ignored.
                            }
                        }, ContextCompat.getMainExecutor(requireContext()));
                    }, error -> {
            });
        }
        controllerConnection.connect();
    }

    /**
     * Stores the decoded mode and count, and re-renders only while the view and adapter exist.
     */
    private void applySleepState(Bundle extras) {
        SleepTimerContract.State state = SleepTimerContract.decode(extras);
        sleepMode = state.mode;
        sleepRemaining = state.remaining;
        if (adapter != null) {
            renderRows();
        }
    }

    private String sleepTimerSummary() {
        // Mode "minutes" with 15 remaining formats 15 into the minutes string, "songs" picks the
        // plural by count, and any other mode, including the initial "off", shows the off text.
        if ("minutes".equals(sleepMode)) {
            return getString(R.string.settings_sleep_remaining_minutes, sleepRemaining);
        }
        if ("songs".equals(sleepMode)) {
            return getResources().getQuantityString(R.plurals.settings_sleep_remaining_songs,
                    sleepRemaining, sleepRemaining);
        }
        return getString(R.string.settings_off);
    }
}
