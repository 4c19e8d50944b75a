/*
 * A RecyclerView adapter for numbered song rows. setSongs replaces the data and can offset the
 * numbering. Every holder gets its click handler once, when it is created, and looks up its
 * position at the moment of the click. A click passes the adapter's own copy of the list, plus the
 * index, to the listener, so the receiver can play from that song within the whole list.
 */
package top.beldator.musictv.ui.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import top.beldator.musictv.R;
import top.beldator.musictv.catalog.model.MusicInfo;

/** The song rows (item_song) every browse page shows; a chosen row reports the list and its index. */
public final class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.Holder> {

    public interface Listener {
        void onSongChosen(List<MusicInfo> songs, int index);
    }

    private final Listener listener;
    private List<MusicInfo> songs = new ArrayList<>();
    /**
     * Only shifts the shown numbers; positions passed to the listener still start at 0.
     */
    private int firstNumber = 1;

    public SongListAdapter(Listener listener) {
        this.listener = listener;
    }

    /** firstNumber is the number shown on the first row (a later page starts after the earlier ones). */
    public void setSongs(List<MusicInfo> songs, int firstNumber) {
        // The list is copied, so later changes to the caller's list do not reach the adapter, and
        // a null list gives no rows.
        this.songs = songs == null ? new ArrayList<>() : new ArrayList<>(songs);
        this.firstNumber = firstNumber;
        // The whole list may change, so every row is rebound.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Holder holder = new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_song, parent, false));
        // The holder is reused for other positions, so the position is read when the click happens
        // rather than captured when the view is created.
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            // NO_POSITION shows up while an update is still pending; that click is ignored.
            if (position != RecyclerView.NO_POSITION) listener.onSongChosen(songs, position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MusicInfo song = songs.get(position);
        // With firstNumber 21, the row at position 0 shows "21" and position 4 shows "25".
        holder.index.setText(String.valueOf(firstNumber + position));
        holder.name.setText(song.getName());
        holder.artist.setText(song.getSinger());
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView index;
        final TextView name;
        final TextView artist;

        Holder(View view) {
            super(view);
            index = view.findViewById(R.id.tvIndex);
            name = view.findViewById(R.id.tvSongName);
            artist = view.findViewById(R.id.tvArtist);
        }
    }
}
