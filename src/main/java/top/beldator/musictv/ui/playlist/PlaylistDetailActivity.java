/*
 * Shows one catalog playlist opened through start(), which passes its source, id and name as
 * intent extras. onCreate sets up the song list and asks PlaylistActions for the detail. show()
 * fills the header, cover and songs once that reply is posted to the main thread, and only then
 * wires the play-all and collect buttons. collect() has PlaylistActions copy the songs into a user
 * playlist of the same name, asking through a dialog before overwriting one. Both pending
 * operations are cancelled in onDestroy.
 */
package top.beldator.musictv.ui.playlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import top.beldator.musictv.R;
import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.MusicApiProvider;
import top.beldator.musictv.catalog.lxserver.LxRetrofitClient;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.Playlist;
import top.beldator.musictv.library.PlaylistActions;
import top.beldator.musictv.ui.common.DialogHelper;
import top.beldator.musictv.ui.common.SongListAdapter;
import top.beldator.musictv.ui.common.SourceSwitch;
import top.beldator.musictv.ui.player.PlayerActivity;
import top.beldator.musictv.ui.presentation.PlaylistPlayCountFormatter;

/** A catalog playlist: its info and songs, played from here or collected into the user's playlists. */
public class PlaylistDetailActivity extends AppCompatActivity {
    /**
     * Keys of the intent extras that start() writes and onCreate reads.
     */
    private static final String EXTRA_SOURCE = "source";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_NAME = "name";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Filled once by show(). The same list backs the adapter, play-all and collect.
     */
    private final List<MusicInfo> songs = new ArrayList<>();
    private PlaylistActions actions;
    /**
     * Both operations are kept only so they can be cancelled, on destroy or by a newer collect.
     */
    private PlaylistActions.Operation loadOperation;
    private PlaylistActions.Operation collectOperation;
    private SongListAdapter adapter;
    private TextView state;
    private String source;
    private String id;
    private String name;

    public static void start(Context context, Playlist playlist) {
        context.startActivity(new Intent(context, PlaylistDetailActivity.class)
                .putExtra(EXTRA_SOURCE, playlist.getSource())
                .putExtra(EXTRA_ID, playlist.getId())
                .putExtra(EXTRA_NAME, playlist.getName()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);
        source = getIntent().getStringExtra(EXTRA_SOURCE);
        id = getIntent().getStringExtra(EXTRA_ID);
        name = getIntent().getStringExtra(EXTRA_NAME);
        state = findViewById(R.id.tvPlaylistState);
        ((TextView) findViewById(R.id.tvPlaylistName)).setText(name);
        // Tapping a row plays the adapter's list from that row's index.
        adapter = new SongListAdapter((list, index) -> PlayerActivity.play(this, list, index));
        RecyclerView list = findViewById(R.id.rvSongs);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        LxApiService api = MusicApiProvider.get(this);
        // With no backend, only the not-configured text is shown. show() never runs, so play-all
        // and collect stay unwired.
        if (api == null) {
            state.setText(SourceSwitch.notConfigured(this));
            return;
        }
        actions = new PlaylistActions(api, LxRetrofitClient.getUsername(this),
                LxRetrofitClient.getPassword(this), LxRetrofitClient.getToken(this));
        loadOperation = actions.loadDetail(source, id, new PlaylistActions.Callback<Playlist>() {
            @Override
            public void onSuccess(Playlist value) {
                // The reply is moved to the main thread before any view is touched.
                main.post(() -> show(value));
            }

            @Override
            public void onFailure(PlaylistActions.Failure failure) {
                main.post(() -> state.setText("歌单加载失败，请稍后重试"));
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (loadOperation != null) loadOperation.cancel();
        if (collectOperation != null) collectOperation.cancel();
        super.onDestroy();
    }

    private void show(Playlist playlist) {
        // A reply posted after the screen was destroyed is dropped.
        if (isDestroyed()) return;
        // The name the list was opened with stays; the detail's name only fills a missing one.
        if ((name == null || name.isEmpty()) && playlist.getName() != null) name = playlist.getName();
        // Songs are appended, which is correct because show() runs once per screen. A null song
        // list leaves the list empty.
        if (playlist.getSongs() != null) songs.addAll(playlist.getSongs());
        ((TextView) findViewById(R.id.tvPlaylistName)).setText(name);
        // The info line skips an empty creator and an empty play count, and it shows the larger of
        // the stated and the loaded song counts. For example, a count of 0 with 28 loaded songs
        // shows 28.
        String playCount = PlaylistPlayCountFormatter.format(playlist);
        ((TextView) findViewById(R.id.tvPlaylistInfo)).setText(
                (playlist.getCreator() == null || playlist.getCreator().isEmpty() ? "" : playlist.getCreator() + " · ")
                        + Math.max(playlist.getSongCount(), songs.size()) + " 首"
                        + (playCount.isEmpty() ? "" : " · 播放 " + playCount));
        ((TextView) findViewById(R.id.tvPlaylistDesc)).setText(playlist.getDesc());
        ImageView cover = findViewById(R.id.ivCover);
        Glide.with(this).load(playlist.getPicUrl()).placeholder(R.drawable.ic_album_placeholder).into(cover);
        adapter.setSongs(songs, 1);
        // This text is set in every case but is visible only when no songs loaded.
        state.setText("这个歌单没有歌曲");
        state.setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
        // Playing and collecting wait for the songs.
        findViewById(R.id.btnPlayAll).setOnClickListener(v -> {
            if (!songs.isEmpty()) PlayerActivity.play(this, songs, 0);
        });
        findViewById(R.id.btnFavorite).setOnClickListener(v -> collect());
    }

    /** Copies the songs into a playlist of the same name; an existing one is overwritten only once confirmed. */
    private void collect() {
        // Any earlier collect is cancelled first, so only the latest request reports back.
        if (collectOperation != null) collectOperation.cancel();
        collectOperation = actions.collectPlaylist(name, source, id, songs, new PlaylistActions.CollectCallback() {
            @Override
            public void onCreated() {
                main.post(() -> toast("已收藏到我的歌单「" + name + "」"));
            }

            @Override
            public void onOverwriteRequired(PlaylistActions.OverwriteConfirmation confirmation) {
                main.post(() -> {
                    // The confirm dialog is skipped if the screen is already gone.
                    if (isDestroyed()) return;
                    DialogHelper.showConfirmDialog(PlaylistDetailActivity.this, "覆盖歌单",
                            "我的歌单里已有「" + name + "」，用这个歌单覆盖它吗？", "覆盖", "取消",
                            new DialogHelper.IDialogCallback() {
                                @Override
                                public void onConfirm() {
                                    // Confirming hands the decision back to PlaylistActions.
                                    // Cancelling does nothing, which leaves the existing playlist
                                    // as it is.
                                    confirmation.confirm();
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                });
            }

            @Override
            public void onOverwritten() {
                main.post(() -> toast("已覆盖我的歌单「" + name + "」"));
            }

            @Override
            public void onFailure(PlaylistActions.Failure failure) {
                main.post(() -> toast("收藏失败，请稍后重试"));
            }
        });
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
