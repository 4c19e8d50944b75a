/*
 * Imports a playlist from a link, in steps. A source button picks a platform or automatic
 * detection, resolve() asks PlaylistImportActions.prepare for a preview, showPreview displays it,
 * and commit() saves the shown preview. One operation field holds whichever step is running, and
 * showState cancels it and drops the preview whenever the screen falls back to a plain message. A
 * RemoteFormServer started on request receives links from a phone and sends them through the same
 * resolve path on the UI thread. The import work runs on a single background executor and reports
 * on the main executor, and onDestroy releases the operation, the form server and the executor.
 */
package top.beldator.musictv.ui.playlist;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import top.beldator.musictv.R;
import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.MusicApiProvider;
import top.beldator.musictv.catalog.PlaylistLinkResolver;
import top.beldator.musictv.catalog.lxserver.LxRetrofitClient;
import top.beldator.musictv.library.PlaylistImportActions;
import top.beldator.musictv.library.PlaylistImportPreview;
import top.beldator.musictv.remote.LocalIpv4Address;
import top.beldator.musictv.remote.RemoteFormServer;
import top.beldator.musictv.remote.RemoteWebContract;

/**
 * Imports an outside playlist: a link typed here or sent from a phone form is resolved to a preview,
 * and a confirmed preview is saved as a new playlist or refreshes the one imported from it before.
 */
public class PlaylistImportActivity extends AppCompatActivity {
    /** null: the source is read from the link. */
    private static final String[] SOURCES = {null, "kw", "kg", "tx", "wy", "mg"};
    /**
     * Same order as SOURCES and SOURCE_LABELS: index i of each array describes the same choice,
     * and index 0 is automatic detection.
     */
    private static final int[] SOURCE_BUTTONS = {R.id.btnSourceAuto, R.id.btnSourceKw, R.id.btnSourceKg,
            R.id.btnSourceTx, R.id.btnSourceWy, R.id.btnSourceMg};
    private static final int[] SOURCE_LABELS = {R.string.playlist_import_platform_auto,
            R.string.playlist_import_platform_kw, R.string.playlist_import_platform_kg,
            R.string.playlist_import_platform_tx, R.string.playlist_import_platform_wy,
            R.string.playlist_import_platform_mg};

    /**
     * Shut down in onDestroy after the running operation has been cancelled.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private PlaylistImportActions actions;
    private PlaylistImportActions.Operation operation;
    /**
     * Non-null only while a preview is on screen. commit() does nothing without one.
     */
    private PlaylistImportPreview preview;
    private RemoteFormServer phoneForm;
    private String selectedSource;
    private EditText link;
    private TextView state;
    private View progress;
    private View previewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_import);
        link = findViewById(R.id.etPlaylistLink);
        state = findViewById(R.id.tvImportState);
        progress = findViewById(R.id.importProgress);
        previewLayout = findViewById(R.id.layoutImportPreview);
        for (int i = 0; i < SOURCE_BUTTONS.length; i++) {
            // A per-iteration copy, so each listener captures its own index.
            int index = i;
            findViewById(SOURCE_BUTTONS[i]).setOnClickListener(v -> selectSource(index));
        }
        selectSource(0);
        findViewById(R.id.btnImportBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnImportResolve).setOnClickListener(v -> resolve());
        findViewById(R.id.btnImportClear).setOnClickListener(v -> {
            link.setText("");
            showState(getString(R.string.playlist_import_ready));
        });
        findViewById(R.id.btnImportScan).setOnClickListener(v -> startPhoneForm());
        findViewById(R.id.btnImportConfirm).setOnClickListener(v -> commit());
        findViewById(R.id.btnImportCancel).setOnClickListener(
                v -> showState(getString(R.string.playlist_import_ready)));
        LxApiService api = MusicApiProvider.get(this);
        // With no backend the buttons stay wired, but actions remains null, and resolve() reports
        // the missing backend.
        if (api == null) {
            state.setText(R.string.playlist_import_no_backend);
            return;
        }
        actions = new PlaylistImportActions(api, LxRetrofitClient.getUsername(this),
                LxRetrofitClient.getPassword(this), LxRetrofitClient.getToken(this),
                new PlaylistLinkResolver(), background, ContextCompat.getMainExecutor(this));
    }

    @Override
    protected void onDestroy() {
        if (operation != null) operation.cancel();
        if (phoneForm != null) phoneForm.stop();
        background.shutdown();
        super.onDestroy();
    }

    private void selectSource(int index) {
        selectedSource = SOURCES[index];
        // Marks exactly the chosen button as selected.
        for (int i = 0; i < SOURCE_BUTTONS.length; i++) findViewById(SOURCE_BUTTONS[i]).setSelected(i == index);
    }

    /** Any state but a shown preview: the preview and the running step are dropped. */
    private void showState(String text) {
        if (operation != null) operation.cancel();
        preview = null;
        previewLayout.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        state.setText(text);
    }

    private void resolve() {
        if (actions == null) {
            showState(getString(R.string.playlist_import_no_backend));
            return;
        }
        String input = link.getText().toString().trim();
        if (input.isEmpty()) {
            showState(getString(R.string.playlist_import_error_empty));
            return;
        }
        // showState cancels any earlier step and clears the old preview before the new request
        // starts.
        showState(getString(R.string.playlist_import_resolving));
        progress.setVisibility(View.VISIBLE);
        operation = actions.prepare(input, selectedSource, new PlaylistImportActions.Callback<PlaylistImportPreview>() {
            @Override
            public void onSuccess(PlaylistImportPreview value) {
                showPreview(value);
            }

            @Override
            public void onFailure(PlaylistImportActions.Failure failure) {
                showFailure(failure);
            }
        });
    }

    private void showPreview(PlaylistImportPreview value) {
        preview = value;
        progress.setVisibility(View.GONE);
        previewLayout.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvImportName)).setText(value.getName());
        ((TextView) findViewById(R.id.tvImportMeta)).setText(getString(R.string.playlist_import_preview_meta,
                sourceLabel(value.getReference().getSource()),
                value.getCreator() == null ? "—" : value.getCreator(), value.getOriginalCount(),
                value.getImportableCount(), value.getSkippedCount()));
        // A description that is null or only whitespace shows the fallback text instead.
        boolean described = value.getDescription() != null && !value.getDescription().trim().isEmpty();
        ((TextView) findViewById(R.id.tvImportDescription)).setText(described
                ? value.getDescription() : getString(R.string.playlist_import_no_description));
        ImageView cover = findViewById(R.id.ivImportCover);
        Glide.with(this).load(value.getCoverUrl()).placeholder(R.drawable.ic_album_placeholder).into(cover);
        // isRefresh decides both the message and the confirm label: refreshing the playlist
        // imported from this link before, or creating a new one.
        state.setText(getString(value.isRefresh() ? R.string.playlist_import_refresh_ready
                : R.string.playlist_import_create_ready, value.getName()));
        TextView confirm = findViewById(R.id.btnImportConfirm);
        confirm.setText(value.isRefresh() ? R.string.playlist_import_refresh : R.string.playlist_import_confirm);
        // Focus moves to the confirm button, so a remote can confirm straight away.
        confirm.requestFocus();
    }

    private void commit() {
        if (preview == null) return;
        // The preview is kept in a local variable because showState, on the next line, sets the
        // field to null.
        PlaylistImportPreview value = preview;
        showState(getString(R.string.playlist_import_saving));
        progress.setVisibility(View.VISIBLE);
        operation = actions.commit(value, new PlaylistImportActions.Callback<PlaylistImportActions.ImportResult>() {
            @Override
            public void onSuccess(PlaylistImportActions.ImportResult result) {
                // After success the preview stays cleared, so a second confirm does nothing until
                // a new link is resolved.
                progress.setVisibility(View.GONE);
                state.setText(getString(R.string.playlist_import_success, result.getPlaylistName(),
                        result.getImportedCount(), result.getSkippedCount()));
            }

            @Override
            public void onFailure(PlaylistImportActions.Failure failure) {
                showFailure(failure);
            }
        });
    }

    private void showFailure(PlaylistImportActions.Failure failure) {
        progress.setVisibility(View.GONE);
        // Each known failure kind has its own message, and any other kind shows the save error.
        switch (failure.getKind()) {
            case INVALID_INPUT: state.setText(R.string.playlist_import_error_invalid); break;
            case DETAIL_RESPONSE: state.setText(R.string.playlist_import_error_source); break;
            case INCOMPLETE_PLAYLIST: state.setText(R.string.playlist_import_error_incomplete); break;
            case NO_IMPORTABLE_SONGS: state.setText(R.string.playlist_import_error_empty_playlist); break;
            case TRANSPORT: state.setText(R.string.playlist_import_error_network); break;
            default: state.setText(R.string.playlist_import_error_save);
        }
    }

    private String sourceLabel(String source) {
        // The loop starts at 1 to skip the null automatic entry. A source not in the table is
        // shown as the raw string it came with.
        for (int i = 1; i < SOURCES.length; i++) {
            if (SOURCES[i].equals(source)) return getString(SOURCE_LABELS[i]);
        }
        return source;
    }

    /** The phone form on RemoteWebContract.PORT: each link it receives is resolved as if typed here. */
    private void startPhoneForm() {
        // The form server is created and started once, then reused by later presses, which only
        // show the hint again.
        if (phoneForm == null) {
            RemoteFormServer server = new RemoteFormServer(getString(R.string.playlist_import_title),
                    RemoteWebContract.PLAYLIST_IMPORT_PATH, RemoteWebContract.PLAYLIST_IMPORT_SUBMIT_PATH,
                    values -> runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        link.setText(values.get("link"));
                        resolve();
                    }),
                    new RemoteFormServer.Field("link", getString(R.string.playlist_import_hint), "text"));
            try {
                server.start();
            } catch (IOException error) {
                // If the server fails to start, phoneForm stays null, so the next press tries
                // again.
                showState(getString(R.string.playlist_import_error_network));
                return;
            }
            phoneForm = server;
        }
        // Without a LAN IPv4 address no form URL can be built, so the no-LAN hint is shown
        // instead.
        String host = LocalIpv4Address.find();
        TextView hint = findViewById(R.id.tvScanHint);
        hint.setText(host == null ? getString(R.string.playlist_import_no_lan) : getString(
                R.string.playlist_import_scan_hint, RemoteWebContract.url(host, RemoteWebContract.PLAYLIST_IMPORT_PATH)));
        hint.setVisibility(View.VISIBLE);
    }
}
