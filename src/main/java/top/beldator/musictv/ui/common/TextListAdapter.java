/*
 * A RecyclerView adapter that shows one string per row in a caller-chosen layout. The caller also
 * names the id of the TextView that holds the text. Clicks report only the row index, so the
 * caller keeps its own list in the same order as the texts. Stable ids equal to the position let a
 * full refresh rebind rows in place.
 */
package top.beldator.musictv.ui.common;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** One line of text per row (keywords, boards, playlists) in the given layout; a chosen row reports its index. */
public final class TextListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onItemChosen(int index);
    }

    /**
     * Layout resource each row is inflated from; it must contain a TextView with textId.
     */
    private final int layout;
    private final int textId;
    private final Listener listener;
    private List<String> items = new ArrayList<>();

    public TextListAdapter(int layout, int textId, Listener listener) {
        this.layout = layout;
        this.textId = textId;
        this.listener = listener;
        // Rows keep their views when the texts change, so a focused row stays focused.
        setHasStableIds(true);
    }

    public void setItems(List<String> items) {
        // The list is copied; a null list throws here, because the copy constructor rejects null.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // ViewHolder is abstract, so an empty anonymous subclass is used.
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false)) {
        };
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            // Read at click time, because a recycled holder moves between positions; clicks during
            // a pending update are ignored.
            if (position != RecyclerView.NO_POSITION) listener.onItemChosen(position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(textId)).setText(items.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Stable ids only have to stay the same from one refresh to the next, and the position
        // does this as long as the rows keep their order.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
