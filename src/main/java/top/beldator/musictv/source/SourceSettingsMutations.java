package top.beldator.musictv.source;

import android.content.Context;

/** Source-script changes made from the connection settings page. */
public final class SourceSettingsMutations {
    private SourceSettingsMutations() {
    }

    /** True when a previous script is active again. */
    public static boolean rollback(Context context) {
        return SourceRuntimeManager.get(context).rollbackActive() != null;
    }

    /** Removes the active and the previous script; true when the records were cleared. */
    public static boolean remove(Context context) {
        return SourceRuntimeManager.get(context).removeActive();
    }
}
