/*
 * Builds the intent that opens the connection setup screen. The intent carries the backend mode to
 * show first, plus the stored server URL and username, as string extras. The mode is the current
 * one, or the opposite one when the caller asks to switch.
 */
package top.beldator.musictv.ui.settings;

import android.content.Context;
import android.content.Intent;

import top.beldator.musictv.catalog.lxserver.LxRetrofitClient;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.ui.settings.connection.ConfigActivity;

final class ConnectionSettingsActions {
    private ConnectionSettingsActions() { }

    static Intent createSetupIntent(Context context, boolean switchMode) {
        BackendMode selectedMode = selectedMode(BackendPreferences.getMode(context), switchMode);
        return new Intent(context, ConfigActivity.class)
                .putExtra("initial_backend_mode", selectedMode.name())
                .putExtra("server_url", LxRetrofitClient.getServerUrl(context))
                .putExtra("username", LxRetrofitClient.getUsername(context));
    }

    /**
     * With switchMode false the current mode passes through unchanged; otherwise LXSERVER maps to
     * DIRECT_SOURCE and any other mode maps to LXSERVER.
     */
    static BackendMode selectedMode(BackendMode currentMode, boolean switchMode) {
        if (!switchMode) return currentMode;
        return currentMode == BackendMode.LXSERVER
                ? BackendMode.DIRECT_SOURCE
                : BackendMode.LXSERVER;
    }
}
