/*
 * Shows the ranking boards of the chosen source and the songs of one board. onViewCreated builds
 * the catalog actions and wires the source switch, the board list and the song list, then loads
 * the boards. Loading boards cancels both pending requests and clears the songs; a successful
 * answer then loads the first board's songs. Choosing a board replaces any pending song request.
 * Each answer is applied through onMain, and onDestroyView cancels both requests.
 */
package top.beldator.musictv.ui.ranking;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import top.beldator.musictv.R;
import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.MusicApiProvider;
import top.beldator.musictv.catalog.RankingCatalogActions;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.RankingBoard;
import top.beldator.musictv.ui.common.SongListAdapter;
import top.beldator.musictv.ui.common.SourceSwitch;
import top.beldator.musictv.ui.common.TextListAdapter;
import top.beldator.musictv.ui.main.MainActivity;
import top.beldator.musictv.ui.player.PlayerActivity;

/** The Ranking tab: the boards of a source and the chosen board's songs. */
public class RankingFragment extends Fragment implements MainActivity.PrimaryPageKeyHandler {
    /**
     * Every catalog answer is posted through this handler by onMain.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the boards in the same order as the names given to boardAdapter, so a clicked row
     * index picks its board.
     */
    private final List<RankingBoard> boards = new ArrayList<>();
    private RankingCatalogActions actions;
    /**
     * Each pending request is cancelled before it is replaced, and both are cancelled in
     * onDestroyView.
     */
    private RankingCatalogActions.Operation boardsOperation;
    private RankingCatalogActions.Operation songsOperation;
    /**
     * Each request reads current() at the moment it is made; changing the source reloads the
     * boards.
     */
    private SourceSwitch source;
    private TextListAdapter boardAdapter;
    private SongListAdapter songAdapter;
    private RecyclerView boardList;
    private RecyclerView songList;
    private TextView message;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranking, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message = view.findViewById(R.id.tvNoResults);
        boardList = view.findViewById(R.id.rvBoards);
        songList = view.findViewById(R.id.rvSongs);
        // With no configured API only the message is shown, and none of the actions, switches or
        // adapters are created.
        LxApiService api = MusicApiProvider.get(requireContext());
        if (api == null) {
            showMessage(SourceSwitch.notConfigured(requireContext()));
            return;
        }
        actions = new RankingCatalogActions(api);
        // The changed value is not used; loadBoards reads the new source from current().
        source = new SourceSwitch(view.findViewById(R.id.tvSource), changed -> loadBoards());
        // The index of a clicked row is looked up in boards, which is refilled in the same order
        // as the names.
        boardAdapter = new TextListAdapter(R.layout.item_ranking_board, R.id.tvBoardName,
                index -> loadSongs(boards.get(index)));
        boardList.setLayoutManager(new LinearLayoutManager(requireContext()));
        boardList.setAdapter(boardAdapter);
        // The whole song list and the clicked index go to the player.
        songAdapter = new SongListAdapter((songs, index) -> PlayerActivity.play(requireContext(), songs, index));
        songList.setLayoutManager(new LinearLayoutManager(requireContext()));
        songList.setAdapter(songAdapter);
        loadBoards();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops further answers, and onMain also drops any answer posted after the
        // view is gone.
        cancel(boardsOperation);
        cancel(songsOperation);
        super.onDestroyView();
    }

    /**
     * Returns false for any other key, when the songs do not hold focus, or when the boards cannot
     * take focus, so the caller handles the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back from the songs returns to the boards.
        return keyCode == KeyEvent.KEYCODE_BACK && songList.hasFocus() && boardList.requestFocus();
    }

    private void loadBoards() {
        cancel(boardsOperation);
        // The pending song request belongs to a board of the previous source, so it is cancelled
        // too.
        cancel(songsOperation);
        // Clears the old source's songs while the new boards load.
        songAdapter.setSongs(null, 1);
        boardsOperation = actions.loadBoards(source.current(), new RankingCatalogActions.Callback<>() {
            @Override
            public void onSuccess(List<RankingBoard> value) {
                onMain(() -> {
                    // Boards are replaced before the adapter gets the names, so indexes from
                    // clicks match the new boards.
                    boards.clear();
                    boards.addAll(value);
                    List<String> names = new ArrayList<>();
                    for (RankingBoard board : value) names.add(board.getName());
                    boardAdapter.setItems(names);
                    // Hides an earlier failure message.
                    message.setVisibility(View.GONE);
                    // The first board's songs are shown until another is chosen.
                    if (!value.isEmpty()) loadSongs(value.get(0));
                });
            }

            @Override
            public void onFailure(RankingCatalogActions.Failure failure) {
                onMain(() -> {
                    // Boards and names are emptied together, so no row index points at a stale
                    // board.
                    boards.clear();
                    boardAdapter.setItems(new ArrayList<>());
                    showMessage(getString(R.string.library_operation_failed));
                });
            }
        });
    }

    private void loadSongs(RankingBoard board) {
        cancel(songsOperation);
        // The board is looked up by its id under the source current at this call.
        songsOperation = actions.loadSongs(source.current(), board.getId(), new RankingCatalogActions.Callback<>() {
            @Override
            public void onSuccess(List<MusicInfo> songs) {
                onMain(() -> {
                    songAdapter.setSongs(songs, 1);
                    message.setVisibility(View.GONE);
                });
            }

            @Override
            public void onFailure(RankingCatalogActions.Failure failure) {
                onMain(() -> {
                    // On failure the songs are cleared but the boards stay, so another board can
                    // be tried.
                    songAdapter.setSongs(null, 1);
                    showMessage(getString(R.string.library_operation_failed));
                });
            }
        });
    }

    private void showMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    /**
     * A request is still null before its first load.
     */
    private static void cancel(RankingCatalogActions.Operation operation) {
        if (operation != null) operation.cancel();
    }

    /** Answers may come on a network thread: the page changes on the main thread, while it has a view. */
    private void onMain(Runnable change) {
        // A change posted after onDestroyView finds no view and is dropped.
        mainHandler.post(() -> {
            if (getView() != null) change.run();
        });
    }
}
