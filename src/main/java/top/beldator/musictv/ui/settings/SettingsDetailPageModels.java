/*
 * Builds the rows and the title resource for each settings detail page, both chosen by the same
 * detail-type string, with any unmatched key falling through to the about page. Row builders read
 * live state from the backend preferences, the source script store, the LX server client and the
 * app settings given at construction, and take sleep-timer and cache figures from the caller. Each
 * builder returns a new list of SettingsItem sections, actions, routes, danger rows, info rows or
 * segmented choices in display order. Static index helpers turn stored choices into positions
 * within the segmented rows, or -1 when no option matches.
 */
package top.beldator.musictv.ui.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import top.beldator.musictv.R;
import top.beldator.musictv.catalog.lxserver.LxRetrofitClient;
import top.beldator.musictv.settings.AppSettingsPreferences;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.settings.SettingsItem;
import top.beldator.musictv.source.ImportedSource;
import top.beldator.musictv.source.SourceScriptStore;

public final class SettingsDetailPageModels {
    /**
     * Used for every string lookup and to build the source store, read backend preferences and
     * query the LX server client state.
     */
    private final Context context;
    /**
     * Source of the saved audio quality and browse motion; read afresh on each build, so rows
     * reflect the value at call time.
     */
    private final AppSettingsPreferences settings;

    public SettingsDetailPageModels(Context context, AppSettingsPreferences settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Each call builds a new list from current state, so callers rebuild after any change. The
     * sleep arguments are read only for "sleep_timer" and cacheBytes only for "cache". A null
     * detailType makes the String switch throw NullPointerException, and any unknown key yields
     * the about rows.
     */
    public List<SettingsItem> rowsFor(String detailType, String sleepMode, int sleepValue,
                                      int sleepRemaining, long cacheBytes) {
        switch (detailType) {
            case "connection":
                return connectionRows();
            case "quality":
                return qualityRows();
            case "sleep_timer":
                return sleepTimerRows(sleepMode, sleepValue, sleepRemaining);
            case "browse_motion":
                return motionRows();
            case "help":
                return helpRows();
            case "cache":
                return cacheRows(cacheBytes);
            case "about":
            default:
                return aboutRows();
        }
    }

    /**
     * Uses the same keys and the same about fallback as rowsFor, so a page's title and rows stay
     * paired; a new detail type needs a case in both switches.
     */
    public int titleFor(String detailType) {
        switch (detailType) {
            case "connection":
                return R.string.settings_connection_title;
            case "quality":
                return R.string.settings_quality_title;
            case "sleep_timer":
                return R.string.settings_sleep_timer_title;
            case "browse_motion":
                return R.string.settings_browse_motion_title;
            case "help":
                return R.string.settings_operation_guide_title;
            case "cache":
                return R.string.settings_cache_title;
            case "about":
            default:
                return R.string.settings_about_title;
        }
    }

    /**
     * Row order is fixed: status section, mode row, mode-specific status, manage section,
     * configure route, rollback (direct source only), then switch route and data section only when
     * a backend is set.
     */
    private List<SettingsItem> connectionRows() {
        List<SettingsItem> rows = new ArrayList<>();
        // The mode is read once so every branch below agrees on it, even if the stored preference
        // changes during the build.
        BackendMode mode = BackendPreferences.getMode(context);
        rows.add(SettingsItem.section("connection_status_section",
                context.getString(R.string.settings_connection_status_section)));
        rows.add(SettingsItem.action("connection_mode",
                context.getString(R.string.settings_connection_mode), connectionModeLabel(mode), false));
        // Only direct-source and LX server modes add status rows; with no backend the status
        // section holds just the mode row showing not-configured.
        if (mode == BackendMode.DIRECT_SOURCE) {
            addDirectSourceStatus(rows);
        } else if (mode == BackendMode.LXSERVER) {
            addLxserverStatus(rows);
        }
        rows.add(SettingsItem.section("connection_manage_section",
                context.getString(R.string.settings_connection_manage_section)));
        rows.add(SettingsItem.route("configure_connection",
                context.getString(manageConnectionTitle(mode)),
                context.getString(manageConnectionSummary(mode)), null));
        if (mode == BackendMode.DIRECT_SOURCE) {
            SourceScriptStore sourceStore = new SourceScriptStore(context);
            // The final flag passed here is the store's hasPrevious() answer, so the rollback
            // row's state follows whether an earlier source exists.
            rows.add(SettingsItem.action("source_rollback",
                    context.getString(R.string.settings_source_rollback),
                    context.getString(R.string.settings_source_rollback_summary), sourceStore.hasPrevious()));
        }
        // With no backend there is nothing to switch from or clear, so the switch route and the
        // data section are left out entirely.
        if (mode != BackendMode.NONE) {
            rows.add(SettingsItem.route("switch_connection",
                    context.getString(R.string.settings_switch_connection),
                    context.getString(R.string.settings_switch_connection_summary), null));
            rows.add(SettingsItem.section("connection_data_section",
                    context.getString(R.string.settings_connection_data_section)));
            addConnectionDataAction(rows, mode);
        }
        return rows;
    }

    private void addDirectSourceStatus(List<SettingsItem> rows) {
        // A fresh store is asked for the active source; when none is imported only the name row is
        // added, reading not-configured, and the early return skips all metadata rows.
        ImportedSource source = new SourceScriptStore(context).getActive();
        rows.add(SettingsItem.action("source_name", context.getString(R.string.settings_source_name),
                source == null ? context.getString(R.string.settings_not_configured) : source.metadata.name, false));
        if (source == null) return;
        rows.add(SettingsItem.action("source_version", context.getString(R.string.settings_source_version),
                emptyFallback(source.metadata.version), false));
        rows.add(SettingsItem.action("source_author", context.getString(R.string.settings_source_author),
                emptyFallback(source.metadata.author), false));
        rows.add(SettingsItem.action("source_description", context.getString(R.string.settings_source_description),
                emptyFallback(source.metadata.description), false));
        rows.add(SettingsItem.action("source_homepage", context.getString(R.string.settings_source_homepage),
                emptyFallback(source.metadata.homepage), false));
        rows.add(SettingsItem.action("source_import_url", context.getString(R.string.settings_source_import_url),
                emptyFallback(source.importUrl), false));
        rows.add(SettingsItem.action("source_capabilities", context.getString(R.string.settings_source_capabilities),
                sourceCapabilities(source), false));
        // The digest row shows only a shortened prefix; see shortDigest for the cut.
        rows.add(SettingsItem.action("source_digest", context.getString(R.string.settings_source_digest),
                shortDigest(source.metadata.sha256), false));
    }

    private void addLxserverStatus(List<SettingsItem> rows) {
        // Blank or missing URL and username fall back to the not-available text, while the auth
        // row always shows one of two states from isLoggedIn.
        rows.add(SettingsItem.action("server_url", context.getString(R.string.settings_server_url),
                emptyFallback(LxRetrofitClient.getServerUrl(context)), false));
        rows.add(SettingsItem.action("server_user", context.getString(R.string.settings_server_user),
                emptyFallback(LxRetrofitClient.getUsername(context)), false));
        rows.add(SettingsItem.action("server_auth", context.getString(R.string.settings_server_auth),
                LxRetrofitClient.isLoggedIn(context)
                        ? context.getString(R.string.settings_server_signed_in)
                        : context.getString(R.string.settings_server_signed_out), false));
    }

    /**
     * Adds the single destructive row for the current mode; its flag is true only when there is
     * something to act on, an active source to remove or a signed-in session to end.
     */
    private void addConnectionDataAction(List<SettingsItem> rows, BackendMode mode) {
        if (mode == BackendMode.DIRECT_SOURCE) {
            rows.add(SettingsItem.danger("remove_source",
                    context.getString(R.string.settings_remove_source),
                    context.getString(R.string.settings_remove_source_summary),
                    new SourceScriptStore(context).getActive() != null));
        } else if (mode == BackendMode.LXSERVER) {
            rows.add(SettingsItem.danger("server_sign_out",
                    context.getString(R.string.settings_server_sign_out),
                    context.getString(R.string.settings_server_sign_out_summary),
                    LxRetrofitClient.isLoggedIn(context)));
        }
    }

    /**
     * Any mode other than the two backends, including NONE, is labelled not-configured.
     */
    private String connectionModeLabel(BackendMode mode) {
        if (mode == BackendMode.DIRECT_SOURCE) return context.getString(R.string.settings_mode_direct);
        if (mode == BackendMode.LXSERVER) return context.getString(R.string.settings_mode_lxserver);
        return context.getString(R.string.settings_not_configured);
    }

    /**
     * Package-visible and static so callers can pick the same resource without an instance; any
     * mode other than the two backends gets the generic configure title.
     */
    static int manageConnectionTitle(BackendMode mode) {
        if (mode == BackendMode.DIRECT_SOURCE) return R.string.settings_manage_source;
        if (mode == BackendMode.LXSERVER) return R.string.settings_manage_server;
        return R.string.settings_configure_connection;
    }

    /**
     * Pairs with manageConnectionTitle and must use the same mode split so title and summary
     * describe the same action.
     */
    static int manageConnectionSummary(BackendMode mode) {
        if (mode == BackendMode.DIRECT_SOURCE) return R.string.settings_manage_source_summary;
        if (mode == BackendMode.LXSERVER) return R.string.settings_manage_server_summary;
        return R.string.settings_configure_connection_summary;
    }

    /**
     * A capability counts as enabled when its JSON value is anything but JSON null; the enabled
     * keys are joined in the map's iteration order. Example: {"a": {...}, "b": null, "c": true}
     * gives "a · c", and a map with every value null or no entries gives the not-available text.
     */
    private String sourceCapabilities(ImportedSource source) {
        List<String> enabled = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : source.capabilities.entrySet()) {
            if (!entry.getValue().isJsonNull()) enabled.add(entry.getKey());
        }
        if (enabled.isEmpty()) return context.getString(R.string.settings_not_available);
        return TextUtils.join(" · ", enabled);
    }

    /**
     * Keeps at most the first 16 characters: a 64-character hex digest shows its first 16, a
     * 10-character one is returned whole, and null or empty shows not-available.
     */
    private String shortDigest(String digest) {
        if (digest == null || digest.isEmpty()) return context.getString(R.string.settings_not_available);
        return digest.substring(0, Math.min(16, digest.length()));
    }

    private List<SettingsItem> qualityRows() {
        List<SettingsItem> rows = new ArrayList<>();
        rows.add(SettingsItem.section("quality_section",
                context.getString(R.string.settings_quality_section)));
        // The selected index from qualityIndex must follow the option order given here: 0 for 128,
        // 1 for 320, 2 for lossless.
        rows.add(SettingsItem.segmented("quality_choice",
                context.getString(R.string.settings_quality_title),
                context.getString(R.string.settings_quality_detail_summary),
                qualityIndex(settings.getPreferredQuality()),
                context.getString(R.string.settings_quality_128),
                context.getString(R.string.settings_quality_320),
                context.getString(R.string.settings_quality_lossless)));
        return rows;
    }

    /**
     * The minutes and songs rows are separate segmented controls; the index helpers give -1 to the
     * row that does not match the active mode, so at most one of them shows a selection, and mode
     * "off" selects the off option in the minutes row.
     */
    private List<SettingsItem> sleepTimerRows(String sleepMode, int sleepValue,
                                              int sleepRemaining) {
        List<SettingsItem> rows = new ArrayList<>();
        rows.add(SettingsItem.section("sleep_section",
                context.getString(R.string.settings_sleep_timer_title)));
        rows.add(SettingsItem.action("sleep_state",
                context.getString(R.string.settings_sleep_timer_state),
                sleepTimerSummary(sleepMode, sleepRemaining), false));
        rows.add(SettingsItem.segmented("sleep_minutes",
                context.getString(R.string.settings_sleep_minutes),
                context.getString(R.string.settings_sleep_minutes_summary),
                sleepMinuteIndex(sleepMode, sleepValue),
                context.getString(R.string.settings_off),
                context.getString(R.string.settings_sleep_30_minutes),
                context.getString(R.string.settings_sleep_60_minutes),
                context.getString(R.string.settings_sleep_90_minutes)));
        rows.add(SettingsItem.segmented("sleep_songs",
                context.getString(R.string.settings_sleep_songs),
                context.getString(R.string.settings_sleep_songs_summary),
                sleepSongIndex(sleepMode, sleepValue),
                context.getString(R.string.settings_sleep_current_song),
                context.getString(R.string.settings_sleep_3_songs),
                context.getString(R.string.settings_sleep_5_songs),
                context.getString(R.string.settings_sleep_10_songs)));
        return rows;
    }

    /**
     * Minutes mode formats the remaining count into a string; songs mode uses a plurals resource
     * so the count picks the grammatical form as well as filling the text. Any other mode,
     * including null, reads as off.
     */
    private String sleepTimerSummary(String sleepMode, int sleepRemaining) {
        if ("minutes".equals(sleepMode)) {
            return context.getString(R.string.settings_sleep_remaining_minutes, sleepRemaining);
        }
        if ("songs".equals(sleepMode)) {
            return context.getResources().getQuantityString(
                    R.plurals.settings_sleep_remaining_songs, sleepRemaining, sleepRemaining);
        }
        return context.getString(R.string.settings_off);
    }

    private List<SettingsItem> motionRows() {
        List<SettingsItem> rows = new ArrayList<>();
        rows.add(SettingsItem.section("motion_section",
                context.getString(R.string.settings_browse_motion_title)));
        // Option order must match motionIndex: standard 0, reduced 1, still 2.
        rows.add(SettingsItem.segmented("motion_choice",
                context.getString(R.string.settings_browse_motion_title),
                context.getString(R.string.settings_motion_detail_summary),
                motionIndex(settings.getBrowseMotion()),
                context.getString(R.string.settings_motion_standard),
                context.getString(R.string.settings_motion_reduced),
                context.getString(R.string.settings_motion_still)));
        return rows;
    }

    /**
     * Static guide text only; no state is read, so these rows never change between builds.
     */
    private List<SettingsItem> helpRows() {
        List<SettingsItem> rows = new ArrayList<>();
        rows.add(SettingsItem.section("help_navigation_section",
                context.getString(R.string.settings_help_navigation_section)));
        rows.add(SettingsItem.info("help_navigation",
                context.getString(R.string.settings_help_navigation_title),
                context.getString(R.string.settings_help_navigation_body)));
        rows.add(SettingsItem.section("help_playback_section",
                context.getString(R.string.settings_help_playback_section)));
        rows.add(SettingsItem.info("help_playback",
                context.getString(R.string.settings_help_playback_title),
                context.getString(R.string.settings_help_playback_body)));
        rows.add(SettingsItem.info("help_queue", context.getString(R.string.settings_help_queue_title),
                context.getString(R.string.settings_help_queue_body)));
        rows.add(SettingsItem.section("help_connection_section",
                context.getString(R.string.settings_help_connection_section)));
        rows.add(SettingsItem.info("help_direct_source",
                context.getString(R.string.settings_help_direct_source_title),
                context.getString(R.string.settings_help_direct_source_body)));
        rows.add(SettingsItem.info("help_lxserver",
                context.getString(R.string.settings_help_lxserver_title),
                context.getString(R.string.settings_help_lxserver_body)));
        return rows;
    }

    /**
     * A negative cacheBytes means the size is still being worked out and shows the calculating
     * text; zero is formatted as a byte count. The clear-cache flag is true only for a positive
     * size, so an empty or unknown cache yields false.
     */
    private List<SettingsItem> cacheRows(long cacheBytes) {
        List<SettingsItem> rows = new ArrayList<>();
        rows.add(SettingsItem.section("cache_section", context.getString(R.string.settings_cache_title)));
        rows.add(SettingsItem.action("cache_size", context.getString(R.string.settings_cache_size),
                cacheBytes < 0 ? context.getString(R.string.settings_calculating) : formatBytes(cacheBytes),
                false));
        rows.add(SettingsItem.action("clear_cache",
                context.getString(R.string.settings_clear_cache),
                context.getString(R.string.settings_clear_cache_summary), cacheBytes > 0));
        return rows;
    }

    /**
     * Version and package name are read from the installed package at build time; the remaining
     * rows are fixed resource strings.
     */
    private List<SettingsItem> aboutRows() {
        List<SettingsItem> rows = new ArrayList<>();
        rows.add(SettingsItem.section("about_app_section",
                context.getString(R.string.settings_about_title)));
        rows.add(SettingsItem.info("about_version", context.getString(R.string.settings_version),
                appVersionName()));
        rows.add(SettingsItem.info("about_package", context.getString(R.string.settings_package),
                context.getPackageName()));
        rows.add(SettingsItem.section("about_open_source_section",
                context.getString(R.string.settings_open_source_section)));
        rows.add(SettingsItem.info("about_project", context.getString(R.string.app_name),
                context.getString(R.string.settings_project_attribution)));
        rows.add(SettingsItem.info("about_project_url", context.getString(R.string.settings_project_url),
                context.getString(R.string.settings_project_url_value)));
        rows.add(SettingsItem.info("about_upstream", context.getString(R.string.settings_upstream),
                context.getString(R.string.settings_upstream_attribution)));
        rows.add(SettingsItem.info("about_license", context.getString(R.string.settings_license),
                context.getString(R.string.settings_license_value)));
        return rows;
    }

    /**
     * Maps the saved quality to its segment position; any constant other than the two named falls
     * to 1, the middle option. A null quality makes the enum switch throw NullPointerException.
     */
    static int qualityIndex(AppSettingsPreferences.AudioQuality quality) {
        switch (quality) {
            case QUALITY_128K:
                return 0;
            case LOSSLESS:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Any constant other than REDUCED or STILL maps to 0, the standard option; null throws as in
     * qualityIndex.
     */
    static int motionIndex(AppSettingsPreferences.BrowseMotion motion) {
        switch (motion) {
            case REDUCED:
                return 1;
            case STILL:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Gives the minutes-row position: ("off", any) is 0, ("minutes", 60) is 2, ("minutes", 45) is
     * -1 because no option matches, and ("songs", 3) is -1 since that row owns the selection.
     */
    static int sleepMinuteIndex(String sleepMode, int sleepValue) {
        if ("off".equals(sleepMode)) return 0;
        if (!"minutes".equals(sleepMode)) return -1;
        if (sleepValue == 30) return 1;
        if (sleepValue == 60) return 2;
        if (sleepValue == 90) return 3;
        return -1;
    }

    /**
     * Gives the songs-row position: ("songs", 1) is 0, the current-song option, ("songs", 10) is
     * 3, ("songs", 4) is -1, and every non-songs mode, including "off", is -1.
     */
    static int sleepSongIndex(String sleepMode, int sleepValue) {
        if (!"songs".equals(sleepMode)) return -1;
        if (sleepValue == 1) return 0;
        if (sleepValue == 3) return 1;
        if (sleepValue == 5) return 2;
        if (sleepValue == 10) return 3;
        return -1;
    }

    /**
     * Whitespace-only values count as empty; otherwise the value is returned as given, without
     * trimming.
     */
    private String emptyFallback(String value) {
        return value == null || value.trim().isEmpty()
                ? context.getString(R.string.settings_not_available) : value;
    }

    /**
     * Uses binary units with one decimal in the default locale, so the decimal mark can vary.
     * Examples: 1023 gives the plain byte string, 1536 gives "1.5 KB", 1048576 gives "1.0 MB".
     * There is no larger unit, so 2 GiB reads "2048.0 MB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return context.getString(R.string.settings_bytes, bytes);
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.getDefault(), "%.1f KB", kb);
        return String.format(Locale.getDefault(), "%.1f MB", kb / 1024.0);
    }

    /**
     * Looks up this app's own package with no extra flags; if the lookup throws
     * NameNotFoundException the not-available text is shown instead of failing the page.
     */
    private String appVersionName() {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return context.getString(R.string.settings_not_available);
        }
    }
}
