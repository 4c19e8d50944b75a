/*
 * Shows a four-column grid of playlists for the source picked in a SourceSwitch, fetched sorted by
 * "hot", and opens PlaylistDetailActivity for a clicked cell. onViewCreated resolves the API,
 * builds the switch (whose change callback reloads), wires an inline adapter over the shared
 * playlists list and starts the first load. Each load cancels the previous call, keeps the new one
 * in call, and posts its parsed result through the main handler to show. show applies a result
 * only if that request is still the current call and the view still exists, so superseded or late
 * answers are dropped. A missing API, a failure or an empty list each put a text in the message
 * view instead.
 */
package top.beldator.musictv.ui.square;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import top.beldator.musictv.R;
import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.MusicApiProvider;
import top.beldator.musictv.catalog.model.Playlist;
import top.beldator.musictv.ui.common.SourceSwitch;
import top.beldator.musictv.ui.playlist.PlaylistDetailActivity;
import top.beldator.musictv.ui.presentation.PlaylistPlayCountFormatter;

/** The Song-square tab: the playlists of a source, most played first; a chosen one opens its detail. */
public class SongSquareFragment extends Fragment {
    /**
     * Every result is posted through this main-looper handler, so show touches the list and the
     * views on the UI thread whichever thread the callback ran on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Backing list for the adapter: show replaces its contents in place, and binding and clicks
     * read it, so it changes only on the main thread and is followed by a notify.
     */
    private final List<Playlist> playlists = new ArrayList<>();
    private LxApiService api;
    private SourceSwitch source;
    /**
     * The request most recently sent; show compares each answer's request against it to discard
     * answers from superseded loads.
     */
    private Call<ResponseBody> call;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private TextView message;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_song_square, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message = view.findViewById(R.id.tvNoResults);
        api = MusicApiProvider.get(requireContext());
        // With no API only the message is shown: source and adapter stay unset and load is never
        // reached, since load dereferences both api and source.
        if (api == null) {
            showMessage(SourceSwitch.notConfigured(requireContext()));
            return;
        }
        // The change callback reloads the grid, and load reads source.current() to pick the newly
        // chosen source.
        source = new SourceSwitch(view.findViewById(R.id.tvSource), changed -> load());
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(
                        parent.getContext()).inflate(R.layout.item_playlist_info, parent, false)) {};
                // The listener is attached once per holder and reads the adapter position at click
                // time, so a recycled holder opens the playlist bound there now; NO_POSITION is
                // skipped because no item currently belongs to it.
                holder.itemView.setOnClickListener(v -> {
                    int position = holder.getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        PlaylistDetailActivity.start(requireContext(), playlists.get(position));
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Playlist playlist = playlists.get(position);
                ((TextView) holder.itemView.findViewById(R.id.tvPlaylistName)).setText(playlist.getName());
                ((TextView) holder.itemView.findViewById(R.id.tvPlaylistPlayCount))
                        .setText(PlaylistPlayCountFormatter.format(playlist));
                // Glide is scoped to the cover view, and the placeholder is shown until the loaded
                // image replaces it.
                ImageView cover = holder.itemView.findViewById(R.id.ivCover);
                Glide.with(cover).load(playlist.getPicUrl())
                        .placeholder(R.drawable.ic_album_placeholder).into(cover);
            }

            @Override
            public int getItemCount() {
                return playlists.size();
            }
        };
        RecyclerView list = view.findViewById(R.id.rvPlaylists);
        list.setLayoutManager(new GridLayoutManager(requireContext(), 4));
        list.setAdapter(adapter);
        load();
    }

    @Override
    public void onDestroyView() {
        // A callback that still arrives after this, including the failure a cancelled call
        // reports, is posted later and finds getView() null in show, so it is ignored.
        if (call != null) call.cancel();
        super.onDestroyView();
    }

    private void load() {
        // Cancelling makes the old call report a failure, but that answer carries the old request,
        // which no longer equals call, so show drops it instead of blanking the new source's grid.
        if (call != null) call.cancel();
        // Source from the switch, no tag, sort "hot", and always page 1; further pages are never
        // requested here.
        Call<ResponseBody> request = api.getSongList(source.current(), null, "hot", 1);
        // The local request is captured by both callbacks so show can check by identity that the
        // answer belongs to the latest load.
        call = request;
        request.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> c, Response<ResponseBody> response) {
                List<Playlist> value = null;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // Expects a JSON object whose "list" member is an array of playlists; a
                        // non-object body throws and is caught, and a missing "list" makes
                        // fromJson return null, so both end as the failure case.
                        value = new Gson().fromJson(JsonParser.parseString(response.body().string())
                                .getAsJsonObject().get("list"), new TypeToken<List<Playlist>>() {}.getType());
                    }
                } catch (Exception ignored) {
                    // An unreadable answer is shown as a failure below.
                }
                // Effectively final copy so the posted lambda can capture it.
                List<Playlist> result = value;
                // Retrofit answers on the main thread on Android, on its own thread elsewhere.
                main.post(() -> show(request, result));
            }

            @Override
            public void onFailure(Call<ResponseBody> c, Throwable t) {
                // Transport errors and cancellations alike become show with null, that is the
                // failure text, unless a newer load has replaced this request.
                main.post(() -> show(request, null));
            }
        });
    }

    private void show(Call<ResponseBody> request, List<Playlist> value) {
        // Two guards: only the current request may update the grid, and nothing is applied once
        // the view is gone.
        if (request != call || getView() == null) return;
        // Cleared before adding, so a failure empties the grid instead of leaving the previous
        // source's playlists visible.
        playlists.clear();
        if (value != null) playlists.addAll(value);
        adapter.notifyDataSetChanged();
        // Three outcomes: null shows the failure string resource, an empty list shows the fixed
        // no-playlists text, and any playlists hide the message.
        if (value == null) {
            showMessage(getString(R.string.library_operation_failed));
        } else if (value.isEmpty()) {
            showMessage("这个音源没有歌单");
        } else {
            message.setVisibility(View.GONE);
        }
    }

    /**
     * Once shown, the message is hidden again only by a non-empty result in show.
     */
    private void showMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }
}
