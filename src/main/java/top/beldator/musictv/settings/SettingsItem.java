/*
 * Describes one immutable row of a settings list, built only through static factories that fix its
 * type and fill unused fields. Summary and value are never null. Only segmented rows carry
 * segments and a selected index; every other row gets an empty list and -1. isFocusable tells
 * which rows can take focus.
 */
package top.beldator.musictv.settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class SettingsItem {

    public enum Type { SECTION, INFO, ROUTE, TOGGLE, SEGMENTED, ACTION, DANGER }

    public final String key;
    public final Type type;
    public final String title;
    public final String summary;
    public final String value;
    public final boolean checked;
    public final boolean enabled;
    /**
     * Unmodifiable; empty except for SEGMENTED rows.
     */
    public final List<String> segments;
    /**
     * -1 for non-segmented rows; for segmented rows the given index is stored without checking it
     * against the segment count.
     */
    public final int selectedSegment;

    private SettingsItem(
            String key,
            Type type,
            String title,
            String summary,
            String value,
            boolean checked,
            boolean enabled,
            List<String> segments,
            int selectedSegment
    ) {
        this.key = key;
        this.type = type;
        this.title = title;
        // Null summary and value become empty strings so readers need no null checks.
        this.summary = summary == null ? "" : summary;
        this.value = value == null ? "" : value;
        this.checked = checked;
        this.enabled = enabled;
        this.segments = segments;
        this.selectedSegment = selectedSegment;
    }

    public static SettingsItem section(String key, String title) {
        return new SettingsItem(
                key,
                Type.SECTION,
                title,
                "",
                "",
                false,
                true,
                Collections.emptyList(),
                -1
        );
    }

    public static SettingsItem route(String key, String title, String summary, String value) {
        return interactive(key, Type.ROUTE, title, summary, value, false, true);
    }

    /**
     * The body text is stored in summary; info rows carry no value.
     */
    public static SettingsItem info(String key, String title, String body) {
        return interactive(key, Type.INFO, title, body, "", false, true);
    }

    public static SettingsItem toggle(String key, String title, String summary, boolean checked) {
        return interactive(key, Type.TOGGLE, title, summary, "", checked, true);
    }

    public static SettingsItem segmented(
            String key,
            String title,
            String summary,
            int selectedSegment,
            String... segments
    ) {
        // Arrays.asList wraps the varargs array without copying, so a caller that passes an array
        // and later changes it also changes the segments.
        return new SettingsItem(
                key,
                Type.SEGMENTED,
                title,
                summary,
                "",
                false,
                true,
                Collections.unmodifiableList(Arrays.asList(segments)),
                selectedSegment
        );
    }

    public static SettingsItem action(String key, String title, String summary, boolean enabled) {
        return interactive(key, Type.ACTION, title, summary, "", false, enabled);
    }

    public static SettingsItem danger(String key, String title, String summary, boolean enabled) {
        return interactive(key, Type.DANGER, title, summary, "", false, enabled);
    }

    /**
     * Shared builder for rows without segments.
     */
    private static SettingsItem interactive(
            String key,
            Type type,
            String title,
            String summary,
            String value,
            boolean checked,
            boolean enabled
    ) {
        return new SettingsItem(key, type, title, summary, value, checked, enabled, Collections.emptyList(), -1);
    }

    /**
     * Sections are never focusable, and action or danger rows only when enabled; route, info,
     * toggle and segmented rows are always created enabled.
     */
    public boolean isFocusable() {
        return type != Type.SECTION && enabled;
    }
}
