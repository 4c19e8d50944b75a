/*
 * Shows a flat list of settings items in a RecyclerView as section headers, info blocks and
 * interactive rows such as toggles, segmented choices, routes and danger actions. Rows report
 * clicks, toggles, segment steps and left presses to a host Listener, and the adapter never
 * changes an item itself. The adapter moves D-pad focus itself by item position: up and down look
 * for the nearest focusable item, left and right step segments. When the target row is not laid
 * out yet, its key is stored in pendingFocusKey and focus is claimed when that row is bound or
 * after a posted retry, whichever comes first.
 */
package top.beldator.musictv.ui.settings;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import top.beldator.musictv.R;
import top.beldator.musictv.settings.SettingsItem;
import top.beldator.musictv.ui.common.FocusAnimationHelper;

public final class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Host callbacks. onMoveLeft's return value goes straight back from the key listener, so it
     * decides whether the left press is consumed.
     */
    public interface Listener {
        void onItemActivated(SettingsItem item);
        void onToggleChanged(SettingsItem item, boolean checked);
        void onSegmentChanged(SettingsItem item, int position);
        boolean onMoveLeft(SettingsItem item);
    }

    private static final int VIEW_SECTION = 0;
    private static final int VIEW_ROW = 1;
    private static final int VIEW_INFO = 2;
    private final List<SettingsItem> items = new ArrayList<>();
    private final Listener listener;
    /**
     * Key of the item that should take focus as soon as its row is bound. Whichever path grants
     * focus first clears it.
     */
    private String pendingFocusKey;
    /**
     * Receives focus when up is pressed with no focusable item above. If it is null, that press is
     * still consumed and focus stays where it is.
     */
    private View topBoundaryFocusTarget;

    public SettingsAdapter(Listener listener) {
        this.listener = listener;
        // Stable ids are item key hash codes, so keys need to be distinct; two keys with equal
        // hash codes would share an id.
        setHasStableIds(true);
    }

    public void submitList(List<SettingsItem> nextItems) {
        items.clear();
        // A null list counts as empty. The elements are copied into the adapter's own list, so
        // later edits to the caller's list show only after another submit.
        items.addAll(nextItems == null ? Collections.emptyList() : nextItems);
        notifyDataSetChanged();
    }

    public List<SettingsItem> getItems() {
        // A read-only view rather than a copy, so it reflects later submitList calls.
        return Collections.unmodifiableList(items);
    }

    public void setTopBoundaryFocusTarget(View target) {
        this.topBoundaryFocusTarget = target;
    }

    /**
     * Does nothing when no focusable item has the key. Otherwise it scrolls, marks the key pending
     * so binding can grant focus, and retries after the scroll on a posted callback.
     */
    public void requestFocusByKey(RecyclerView recyclerView, String key) {
        int position = findPositionByKey(key);
        if (position == RecyclerView.NO_POSITION) return;
        pendingFocusKey = key;
        recyclerView.scrollToPosition(position);
        recyclerView.post(() -> focusPosition(recyclerView, position));
    }

    public void requestFirstInteractiveFocus(RecyclerView recyclerView) {
        // Searches forward from position 0; if no item is focusable, focus is not requested.
        int position = findInteractivePosition(0, 1);
        if (position != RecyclerView.NO_POSITION) {
            recyclerView.post(() -> focusPosition(recyclerView, position));
        }
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).key.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        SettingsItem item = items.get(position);
        if (item.type == SettingsItem.Type.SECTION) return VIEW_SECTION;
        if (item.type == SettingsItem.Type.INFO) return VIEW_INFO;
        // Every other type, including TOGGLE, SEGMENTED, ROUTE and DANGER, uses the shared row
        // layout.
        return VIEW_ROW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_SECTION) {
            return new SectionHolder(inflater.inflate(R.layout.item_settings_section, parent, false));
        }
        if (viewType == VIEW_INFO) {
            SettingsRowView view = (SettingsRowView) inflater.inflate(R.layout.item_settings_info, parent, false);
            return new InfoHolder(view);
        }
        SettingsRowView view = (SettingsRowView) inflater.inflate(R.layout.item_settings_row, parent, false);
        FocusAnimationHelper.applyFocusAnimation(view, FocusAnimationHelper.Profile.ROW);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SettingsItem item = items.get(position);
        if (holder instanceof SectionHolder) {
            ((SectionHolder) holder).title.setText(item.title);
            return;
        }
        if (holder instanceof InfoHolder) {
            bindInfo((InfoHolder) holder, item);
            return;
        }
        // Any holder that is neither a section nor an info block was created as a RowHolder, so
        // this cast holds.
        bindRow((RowHolder) holder, item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void bindRow(RowHolder holder, SettingsItem item) {
        SettingsRowView row = holder.row;
        row.setEnabled(item.enabled);
        // A disabled row can take neither focus nor clicks. The position searches check
        // item.isFocusable() separately, not the view.
        row.setFocusable(item.enabled);
        row.setClickable(item.enabled);
        row.setCheckable(item.type == SettingsItem.Type.TOGGLE);
        row.setChecked(item.checked);

        holder.title.setText(item.title);
        holder.title.setTextColor(ContextCompat.getColorStateList(row.getContext(),
                item.type == SettingsItem.Type.DANGER
                        ? R.color.selector_settings_danger_content
                        : R.color.selector_action_content));
        holder.summary.setText(item.summary);
        // An empty summary or value is set to GONE so it takes no space in the row.
        holder.summary.setVisibility(item.summary.isEmpty() ? View.GONE : View.VISIBLE);
        holder.value.setText(item.value);
        holder.value.setVisibility(item.value.isEmpty() ? View.GONE : View.VISIBLE);
        holder.chevron.setVisibility(item.type == SettingsItem.Type.ROUTE ? View.VISIBLE : View.GONE);
        holder.toggle.setVisibility(item.type == SettingsItem.Type.TOGGLE ? View.VISIBLE : View.GONE);
        if (item.type == SettingsItem.Type.TOGGLE) {
            holder.toggle.setImageResource(item.checked ? R.drawable.toggle_on_new : R.drawable.toggle_off_new);
        }
        bindSegments(holder, item);
        updateContentDescription(row, item);

        // The adapter does not flip item.checked. A toggle reports the inverted state, and
        // updating the item and resubmitting the list is left to the host.
        row.setOnClickListener(v -> {
            if (item.type == SettingsItem.Type.TOGGLE) {
                listener.onToggleChanged(item, !item.checked);
            } else {
                listener.onItemActivated(item);
            }
        });
        bindNavigation(holder, row, item);
    }

    private void bindInfo(InfoHolder holder, SettingsItem item) {
        SettingsRowView row = holder.row;
        // Info blocks are focusable whatever item.enabled says, so D-pad navigation can stop on
        // them and scroll through long text.
        row.setEnabled(true);
        row.setFocusable(true);
        row.setClickable(false);
        row.setCheckable(false);
        row.setChecked(false);
        holder.title.setText(item.title);
        holder.body.setText(item.summary);
        holder.body.setVisibility(item.summary.isEmpty() ? View.GONE : View.VISIBLE);
        row.setContentDescription(item.summary.isEmpty() ? item.title : item.title + ", " + item.summary);
        row.setOnClickListener(null);
        bindNavigation(holder, row, item);
    }

    private void bindNavigation(RecyclerView.ViewHolder holder, SettingsRowView row,
                                SettingsItem item) {
        // Listeners are replaced on every bind so the lambdas capture this bind's item and holder,
        // not those of a recycled view.
        row.setOnKeyListener((v, keyCode, event) -> handleKey(holder, row, item, keyCode, event));
        row.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                FocusAnimationHelper.animateFocusIn(view, FocusAnimationHelper.Profile.ROW);
                // Asks the list to bring the whole row on screen, so a row reached at the list's
                // edge is not left partly clipped.
                ensureFullyVisible(view);
            } else {
                FocusAnimationHelper.animateFocusOut(view, FocusAnimationHelper.Profile.ROW);
            }
        });

        // A deferred focus request completes here. Focus is posted so it is requested after this
        // bind and layout pass, and the key is cleared first so only one bind claims it.
        if (item.key.equals(pendingFocusKey)) {
            pendingFocusKey = null;
            row.post(row::requestFocus);
        }
    }

    private void bindSegments(RowHolder holder, SettingsItem item) {
        // Segment chips are rebuilt on each bind because a recycled row may still hold chips from
        // another item.
        holder.segments.removeAllViews();
        if (item.type != SettingsItem.Type.SEGMENTED) {
            holder.segments.setVisibility(View.GONE);
            return;
        }
        holder.segments.setVisibility(View.VISIBLE);
        for (int i = 0; i < item.segments.size(); i++) {
            TextView segment = (TextView) LayoutInflater.from(holder.row.getContext())
                    .inflate(R.layout.item_settings_segment, holder.segments, false);
            segment.setText(item.segments.get(i));
            segment.setSelected(i == item.selectedSegment);
            // Chips never take focus; the row keeps focus and handleKey turns left and right
            // presses into segment changes.
            segment.setFocusable(false);
            holder.segments.addView(segment);
        }
    }

    private boolean handleKey(RecyclerView.ViewHolder holder, SettingsRowView row,
                              SettingsItem item, int keyCode, KeyEvent event) {
        // Only key-down is handled; key-up and repeats of other actions pass through unconsumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        RecyclerView recyclerView = parentRecyclerView(row);
        if (recyclerView == null) return false;

        int position = holder.getBindingAdapterPosition();
        // A row with no current adapter position, for example one being removed, swallows the key
        // so focus does not jump.
        if (position == RecyclerView.NO_POSITION) return true;

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Up from position 5 checks 4, 3 and so on down to 0 for the nearest focusable item,
            // and falls back to topBoundaryFocusTarget when none is found. Down past the last
            // focusable item does nothing. Both keys are always consumed, so the default focus
            // search never moves focus out of the list.
            int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
            int target = findInteractivePosition(position + direction, direction);
            if (target != RecyclerView.NO_POSITION) {
                focusPosition(recyclerView, target);
            } else if (direction < 0 && topBoundaryFocusTarget != null) {
                topBoundaryFocusTarget.requestFocus();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // On a segmented row, left steps back one segment, e.g. from index 2 to 1. At index 0,
            // or on any other row type, the host decides through onMoveLeft.
            if (item.type == SettingsItem.Type.SEGMENTED && item.selectedSegment > 0) {
                listener.onSegmentChanged(item, item.selectedSegment - 1);
                return true;
            }
            return listener.onMoveLeft(item);
        }
        // Right steps forward only while a next segment exists. At the last segment, e.g. index 2
        // of 3, the key falls through unconsumed.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                && item.type == SettingsItem.Type.SEGMENTED
                && item.selectedSegment < item.segments.size() - 1) {
            listener.onSegmentChanged(item, item.selectedSegment + 1);
            return true;
        }
        return false;
    }

    /**
     * Returns the first focusable item with the key. A matching item that cannot take focus is
     * skipped, so a later focusable duplicate can still match.
     */
    private int findPositionByKey(String key) {
        if (key == null) return RecyclerView.NO_POSITION;
        for (int i = 0; i < items.size(); i++) {
            if (key.equals(items.get(i).key) && items.get(i).isFocusable()) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Walks from start in steps of direction, +1 or -1, until it leaves the list. A start of -1 or
     * items.size() returns NO_POSITION straight away.
     */
    private int findInteractivePosition(int start, int direction) {
        for (int i = start; i >= 0 && i < items.size(); i += direction) {
            if (items.get(i).isFocusable()) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    private void focusPosition(RecyclerView recyclerView, int position) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        // A row that takes focus here is not rebound, so its pending key is dropped.
        if (holder != null && holder.itemView.requestFocus()) {
            pendingFocusKey = null;
            return;
        }
        // The row is not laid out or refused focus, so the key is recorded for bindNavigation. A
        // retry posted after the scroll covers a row that is already bound but was off-screen.
        pendingFocusKey = items.get(position).key;
        recyclerView.scrollToPosition(position);
        recyclerView.post(() -> {
            RecyclerView.ViewHolder scrolledHolder = recyclerView.findViewHolderForAdapterPosition(position);
            if (scrolledHolder != null && scrolledHolder.itemView.requestFocus()) pendingFocusKey = null;
        });
    }

    private void ensureFullyVisible(View row) {
        // Only a direct child of a RecyclerView is scrolled; a detached row is left alone.
        View parent = (View) row.getParent();
        if (!(parent instanceof RecyclerView)) return;
        // The rectangle covers the whole row in its own coordinates; passing false lets the list
        // scroll smoothly instead of jumping.
        Rect rect = new Rect(0, 0, row.getWidth(), row.getHeight());
        ((RecyclerView) parent).requestChildRectangleOnScreen(row, rect, false);
    }

    private RecyclerView parentRecyclerView(View row) {
        // Null when the row is detached, which makes handleKey leave the key unconsumed.
        return row.getParent() instanceof RecyclerView
                ? (RecyclerView) row.getParent()
                : null;
    }

    private void updateContentDescription(SettingsRowView row, SettingsItem item) {
        // Joins the title, the summary and one state part, e.g. "Title, Summary, On" for a checked
        // toggle. A non-empty value wins over a segment name, and an out-of-range selectedSegment
        // adds nothing.
        StringBuilder description = new StringBuilder(item.title);
        if (!item.summary.isEmpty()) description.append(", ").append(item.summary);
        if (item.type == SettingsItem.Type.TOGGLE) {
            description.append(", ");
            description.append(item.checked
                    ? row.getContext().getString(R.string.settings_on)
                    : row.getContext().getString(R.string.settings_off));
        } else if (!item.value.isEmpty()) {
            description.append(", ").append(item.value);
        } else if (item.type == SettingsItem.Type.SEGMENTED
                && item.selectedSegment >= 0
                && item.selectedSegment < item.segments.size()) {
            description.append(", ").append(item.segments.get(item.selectedSegment));
        }
        row.setContentDescription(description);
    }

    private static final class SectionHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvSettingsSectionTitle);
        }
    }

    private static final class InfoHolder extends RecyclerView.ViewHolder {
        final SettingsRowView row;
        final TextView title;
        final TextView body;

        InfoHolder(SettingsRowView itemView) {
            super(itemView);
            row = itemView;
            title = itemView.findViewById(R.id.tvSettingsInfoTitle);
            body = itemView.findViewById(R.id.tvSettingsInfoBody);
        }
    }

    /**
     * Subviews are looked up once when the holder is created, so binding does not repeat
     * findViewById.
     */
    private static final class RowHolder extends RecyclerView.ViewHolder {
        final SettingsRowView row;
        final TextView title;
        final TextView summary;
        final TextView value;
        final ImageView chevron;
        final ImageView toggle;
        final LinearLayout segments;

        RowHolder(SettingsRowView itemView) {
            super(itemView);
            row = itemView;
            title = itemView.findViewById(R.id.tvSettingsRowTitle);
            summary = itemView.findViewById(R.id.tvSettingsRowSummary);
            value = itemView.findViewById(R.id.tvSettingsRowValue);
            chevron = itemView.findViewById(R.id.ivSettingsRowChevron);
            toggle = itemView.findViewById(R.id.ivSettingsRowToggle);
            segments = itemView.findViewById(R.id.layoutSettingsSegments);
        }
    }
}
