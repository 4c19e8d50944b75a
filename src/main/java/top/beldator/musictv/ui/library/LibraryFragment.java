/*
 * The Library page has two views: a list of playlists, and the songs of one opened playlist.
 * onResume reloads favourites and user playlists from the backend through PlaylistActions. Those
 * answers, and the answers to rename and delete, arrive through callbacks and are applied on the
 * main thread by onMain. A rename or delete goes through the shared coordinator, then shows a
 * toast, returns to the list and reloads. The host activity passes the Back key here first, so
 * Back closes an opened playlist. If no backend is configured, only the import button and a
 * message are set up.
 */
package top.beldator.musictv.ui.library;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import top.beldator.musictv.R;
import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.MusicApiProvider;
import top.beldator.musictv.catalog.lxserver.LxRetrofitClient;
import top.beldator.musictv.catalog.model.ListData;
import top.beldator.musictv.catalog.model.Playlist;
import top.beldator.musictv.library.LibraryMutationCoordinator;
import top.beldator.musictv.library.PlaylistActions;
import top.beldator.musictv.ui.common.DialogHelper;
import top.beldator.musictv.ui.common.SongListAdapter;
import top.beldator.musictv.ui.common.SourceSwitch;
import top.beldator.musictv.ui.common.TextListAdapter;
import top.beldator.musictv.ui.main.MainActivity;
import top.beldator.musictv.ui.player.PlayerActivity;

/** The Library tab: favourites and the user's playlists; open one to play, rename or delete it. */
public class LibraryFragment extends Fragment implements MainActivity.PrimaryPageKeyHandler {
    /**
     * Posts work to the main looper, because backend callbacks may arrive on other threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Favourites first, then the user's playlists; the favourites entry has no id. */
    private final List<Playlist> entries = new ArrayList<>();
    /**
     * Left null when no backend is configured; onResume checks it before loading.
     */
    private PlaylistActions actions;
    /**
     * The load in flight, kept so a newer load or the destruction of the view can cancel it.
     */
    private PlaylistActions.Operation loadOperation;
    private TextListAdapter playlistAdapter;
    private SongListAdapter songAdapter;
    private RecyclerView playlistList;
    private RecyclerView songList;
    private View actionBar;
    private TextView playlistName;
    private TextView message;
    /**
     * The playlist whose songs are shown, or null while the playlist list is visible; the Back
     * handling depends on this.
     */
    private Playlist opened;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_library, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message = view.findViewById(R.id.tvNoResults);
        playlistList = view.findViewById(R.id.rvPlaylists);
        songList = view.findViewById(R.id.rvSongs);
        actionBar = view.findViewById(R.id.libraryActionBar);
        playlistName = view.findViewById(R.id.tvPlaylistName);
        // Wired before the backend check, so importing can be started even when no backend is
        // configured.
        view.findViewById(R.id.btnImportPlaylist).setOnClickListener(v -> startActivity(new android.content.Intent(
                requireContext(), top.beldator.musictv.ui.playlist.PlaylistImportActivity.class)));
        LxApiService api = MusicApiProvider.get(requireContext());
        // Without a backend the page returns early: no adapters, list wiring or other buttons are
        // set up.
        if (api == null) {
            showMessage(SourceSwitch.notConfigured(requireContext()));
            return;
        }
        actions = new PlaylistActions(api, LxRetrofitClient.getUsername(requireContext()),
                LxRetrofitClient.getPassword(requireContext()), LxRetrofitClient.getToken(requireContext()));
        playlistAdapter = new TextListAdapter(R.layout.item_library_playlist, R.id.tvPlaylistName,
                index -> open(entries.get(index)));
        playlistList.setLayoutManager(new LinearLayoutManager(requireContext()));
        playlistList.setAdapter(playlistAdapter);
        songAdapter = new SongListAdapter((songs, index) -> PlayerActivity.play(requireContext(), songs, index));
        songList.setLayoutManager(new LinearLayoutManager(requireContext()));
        songList.setAdapter(songAdapter);
        view.findViewById(R.id.btnBackToPlaylists).setOnClickListener(v -> closePlaylist());
        // Reads opened when the button is clicked, so the dialog acts on the playlist currently
        // shown.
        view.findViewById(R.id.btnPlaylistRename).setOnClickListener(v -> askRename(opened));
        view.findViewById(R.id.btnPlaylistDelete).setOnClickListener(v -> askDelete(opened));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loaded on every return too, so a playlist saved by the import screen or the player shows.
        if (actions != null) load();
    }

    @Override
    public void onDestroyView() {
        // Cancels the load so that a late answer is not applied after the view is gone.
        if (loadOperation != null) loadOperation.cancel();
        super.onDestroyView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back from an opened playlist returns to the list of playlists.
        if (keyCode != KeyEvent.KEYCODE_BACK || opened == null) return false;
        closePlaylist();
        return true;
    }

    private void load() {
        // A load started earlier is cancelled, so only the latest answer fills the list.
        if (loadOperation != null) loadOperation.cancel();
        loadOperation = actions.loadData(new PlaylistActions.Callback<>() {
            @Override
            public void onSuccess(ListData data) {
                onMain(() -> {
                    // Built locally with no id; open() uses the missing id to hide rename and
                    // delete.
                    Playlist favorites = new Playlist();
                    favorites.setName(getString(R.string.library_favorites));
                    favorites.setSongs(data.getLoveList());
                    entries.clear();
                    entries.add(favorites);
                    // If there are no user playlists, the list holds only the favourites.
                    if (data.getUserList() != null) entries.addAll(data.getUserList());
                    List<String> labels = new ArrayList<>();
                    for (Playlist playlist : entries) {
                        int count = playlist.getSongs() == null ? 0 : playlist.getSongs().size();
                        // Gives labels such as "Favourites (12)"; a playlist with no song list
                        // counts 0.
                        labels.add(playlist.getName() + " (" + count + ")");
                    }
                    playlistAdapter.setItems(labels);
                    // Also hides a failure message left by an earlier load.
                    message.setVisibility(View.GONE);
                });
            }

            @Override
            public void onFailure(PlaylistActions.Failure failure) {
                // The entries and rows from the last successful load stay as they were.
                onMain(() -> showMessage(getString(R.string.library_operation_failed)));
            }
        });
    }

    private void open(Playlist playlist) {
        opened = playlist;
        playlistName.setText(playlist.getName());
        // The favourites can be played but neither renamed nor deleted.
        int editable = playlist.getId() == null ? View.GONE : View.VISIBLE;
        actionBar.findViewById(R.id.btnPlaylistRename).setVisibility(editable);
        actionBar.findViewById(R.id.btnPlaylistDelete).setVisibility(editable);
        // Numbering starts at 1, because the whole playlist is shown on one page.
        songAdapter.setSongs(playlist.getSongs(), 1);
        // Focus moves before the playlists are hidden: a focused view that disappears hands focus
        // to the nav rail, which would switch the page.
        actionBar.setVisibility(View.VISIBLE);
        songList.setVisibility(View.VISIBLE);
        actionBar.findViewById(R.id.btnBackToPlaylists).requestFocus();
        playlistList.setVisibility(View.GONE);
        // Posted, so the song list takes focus only after the change in visibility has been laid
        // out.
        songList.post(songList::requestFocus);
    }

    private void closePlaylist() {
        opened = null;
        playlistList.setVisibility(View.VISIBLE);
        // The playlist list is shown and focused before the action bar and songs are hidden, so
        // focus does not fall to the nav rail.
        playlistList.requestFocus();
        actionBar.setVisibility(View.GONE);
        songList.setVisibility(View.GONE);
    }

    private void askRename(Playlist playlist) {
        EditText input = new EditText(requireContext());
        input.setSingleLine(true);
        // The field starts with the current name; the text is read only when Save is clicked, and
        // it is sent as typed.
        input.setText(playlist.getName());
        new AlertDialog.Builder(requireContext(), R.style.CustomAlertDialog)
                .setTitle(R.string.library_rename_title)
                .setView(input)
                .setPositiveButton(R.string.library_save, (d, which) -> change(R.string.library_rename_success,
                        callback -> actions.renamePlaylist(playlist.getId(), input.getText().toString(), callback)))
                .setNegativeButton(R.string.library_cancel, null)
                .show();
    }

    private void askDelete(Playlist playlist) {
        DialogHelper.showConfirmDialog(requireContext(), getString(R.string.library_delete_title),
                getString(R.string.library_delete_message, playlist.getName()),
                getString(R.string.library_delete_playlist), getString(R.string.library_cancel),
                new DialogHelper.IDialogCallback() {
                    @Override
                    public void onConfirm() {
                        change(R.string.library_delete_success,
                                callback -> actions.deletePlaylist(playlist.getId(), callback));
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Starts one backend change and reports its outcome to the callback it is given.
     */
    private interface Change {
        void run(PlaylistActions.Callback<PlaylistActions.PlaylistChangeResult> callback);
    }

    /** Runs one library change after the ones before it, then shows the lists as the backend now has them. */
    private void change(int successText, Change change) {
        // done runs on both outcomes, before the UI update, so the next queued change can start
        // whether this one succeeded or failed.
        LibraryMutationCoordinator.shared().enqueue(done -> change.run(new PlaylistActions.Callback<>() {
            @Override
            public void onSuccess(PlaylistActions.PlaylistChangeResult value) {
                done.run();
                onMain(() -> report(successText));
            }

            @Override
            public void onFailure(PlaylistActions.Failure failure) {
                done.run();
                // A duplicate-name failure gets its own message; every other failure shares the
                // generic one.
                onMain(() -> report(failure.getKind() == PlaylistActions.Failure.Kind.DUPLICATE_NAME
                        ? R.string.library_duplicate_name : R.string.library_operation_failed));
            }
        }));
    }

    private void showMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    private void report(int text) {
        // Whatever the outcome, the page returns to the playlist list and reloads, so it shows
        // what the backend now holds.
        Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show();
        closePlaylist();
        load();
    }

    /** Answers may come on a network thread: the page changes on the main thread, while it has a view. */
    private void onMain(Runnable change) {
        mainHandler.post(() -> {
            // Work that arrives after the view is destroyed is dropped, because the view fields it
            // touches no longer belong to a live layout.
            if (getView() != null) change.run();
        });
    }
}
