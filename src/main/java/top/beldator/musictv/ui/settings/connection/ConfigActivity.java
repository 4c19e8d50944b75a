/*
 * Configures the backend in one of two modes: an LXserver login or an imported source script.
 * onCreate fills the address and user from intent extras, builds the actions and both phone
 * sessions, and opens the first form. From onStart to onStop, startPhoneForm runs the phone
 * session of the shown mode, and showMode restarts it when the mode changes. A phone submission
 * fills the TV fields and submits them, just like the on-screen buttons. A successful connect or
 * import stores the backend mode and finishes the page; a failure re-enables the button.
 */
package top.beldator.musictv.ui.settings.connection;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import top.beldator.musictv.R;
import top.beldator.musictv.catalog.lxserver.LxRetrofitClient;
import top.beldator.musictv.catalog.lxserver.LxServerConnectionActions;
import top.beldator.musictv.catalog.lxserver.LxServerTransport;
import top.beldator.musictv.remote.LocalIpv4Address;
import top.beldator.musictv.remote.RemoteFormServer;
import top.beldator.musictv.remote.RemoteWebContract;
import top.beldator.musictv.remote.login.LoginRemoteSession;
import top.beldator.musictv.remote.sourceimport.SourceImportRemoteSession;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.settings.LxServerPreferences;
import top.beldator.musictv.source.ImportedSource;
import top.beldator.musictv.source.SourceImportActions;

/**
 * Sets up the backend: an LXserver (address, user, password) or an imported source script, typed
 * on the TV or sent from the phone form that runs while the page is open.
 */
public class ConfigActivity extends AppCompatActivity {
    /**
     * Chooses the visible form and the phone session startPhoneForm opens; phone callbacks for the
     * other mode are ignored.
     */
    private BackendMode mode;
    private View serverForm;
    private View sourceForm;
    private EditText urlInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText sourceUrlInput;
    private Button connectButton;
    private Button importButton;
    private TextView sourceName;
    private TextView sourceStatus;
    private TextView phoneAddress;
    private LxServerConnectionActions connectionActions;
    /**
     * At most one connect request is kept; a new one cancels it, and onDestroy cancels it too.
     */
    private LxServerConnectionActions.Operation connectOperation;
    /**
     * Closed in onDestroy.
     */
    private SourceImportActions importActions;
    /**
     * startPhoneForm closes both sessions before starting the one for the current mode, and onStop
     * closes both.
     */
    private LoginRemoteSession loginSession;
    private SourceImportRemoteSession importSession;
    /**
     * True between onStart and onStop; it decides whether showMode restarts the phone form and
     * whether a late phone callback is used.
     */
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        serverForm = findViewById(R.id.layoutServerConfig);
        sourceForm = findViewById(R.id.layoutDirect);
        urlInput = findViewById(R.id.etUrl);
        usernameInput = findViewById(R.id.etUsername);
        passwordInput = findViewById(R.id.etPassword);
        sourceUrlInput = findViewById(R.id.etSourceUrl);
        connectButton = findViewById(R.id.btnConnect);
        importButton = findViewById(R.id.btnImportSource);
        sourceName = findViewById(R.id.tvSourceName);
        sourceStatus = findViewById(R.id.tvSourceStatus);
        phoneAddress = findViewById(R.id.tvIpAddress);

        // Missing extras leave the fields empty; the password is never prefilled.
        urlInput.setText(getIntent().getStringExtra("server_url"));
        usernameInput.setText(getIntent().getStringExtra("username"));
        connectionActions = new LxServerConnectionActions(this);
        importActions = new SourceImportActions(this);
        loginSession = new LoginRemoteSession(RemoteFormServer.loginFactory());
        importSession = new SourceImportRemoteSession(RemoteFormServer.sourceImportFactory());

        findViewById(R.id.btnModeServer).setOnClickListener(v -> showMode(BackendMode.LXSERVER));
        findViewById(R.id.btnModeDirect).setOnClickListener(v -> showMode(BackendMode.DIRECT_SOURCE));
        // The on-screen connect passes the token LxRetrofitClient already holds.
        connectButton.setOnClickListener(v -> connect(LxRetrofitClient.getToken(this)));
        importButton.setOnClickListener(v -> importSource());

        // Without a preselected mode the page opens on the server form.
        String initial = getIntent().getStringExtra("initial_backend_mode");
        // Any extra other than the exact name of DIRECT_SOURCE, including none, opens the server
        // form.
        showMode(BackendMode.DIRECT_SOURCE.name().equals(initial)
                ? BackendMode.DIRECT_SOURCE : BackendMode.LXSERVER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set before startPhoneForm, so its callbacks see the page as started.
        started = true;
        startPhoneForm();
    }

    @Override
    protected void onStop() {
        // Cleared first, so callbacks already queued on the UI thread return without touching the
        // fields.
        started = false;
        loginSession.close();
        importSession.close();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending connect only when there is one; the page is gone, so its answer has
        // nothing left to update.
        if (connectOperation != null) connectOperation.cancel();
        importActions.close();
        super.onDestroy();
    }

    private void showMode(BackendMode selected) {
        mode = selected;
        boolean server = selected == BackendMode.LXSERVER;
        serverForm.setVisibility(server ? View.VISIBLE : View.GONE);
        sourceForm.setVisibility(server ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnModeServer).setSelected(server);
        findViewById(R.id.btnModeDirect).setSelected(!server);
        // Before onStart this is skipped and onStart starts the form; while started, switching
        // mode replaces the running session.
        if (started) startPhoneForm();
    }

    /** Runs the phone form of the shown mode; each delivered form starts it again for the next try. */
    private void startPhoneForm() {
        // Both sessions are closed, so that only the session of the current mode is left running.
        loginSession.close();
        importSession.close();
        String path;
        try {
            if (mode == BackendMode.LXSERVER) {
                path = RemoteWebContract.SERVER_CONFIG_PATH;
                // The phone sends the address, user, password and a token; the answer is handled
                // on the UI thread.
                loginSession.start((url, username, password, token) -> runOnUiThread(() -> {
                    // A submission that lands after onStop or after a mode switch is dropped.
                    if (!started || mode != BackendMode.LXSERVER) return;
                    urlInput.setText(url);
                    usernameInput.setText(username);
                    passwordInput.setText(password);
                    // An empty token from the phone falls back to the stored one.
                    connect(TextUtils.isEmpty(token) ? LxRetrofitClient.getToken(this) : token);
                    // Restarted so the phone can send another try.
                    startPhoneForm();
                }));
            } else {
                path = RemoteWebContract.SOURCE_IMPORT_PATH;
                importSession.start(url -> runOnUiThread(() -> {
                    if (!started || mode != BackendMode.DIRECT_SOURCE) return;
                    sourceUrlInput.setText(url);
                    importSource();
                    startPhoneForm();
                }));
            }
        } catch (IOException exception) {
            // When the session cannot start, the error replaces the address and no URL is shown.
            phoneAddress.setText("手机表单无法启动：" + exception.getMessage());
            return;
        }
        // A null host means no LAN address, so a notice is shown in place of the URL.
        String host = LocalIpv4Address.find();
        phoneAddress.setText(host == null ? "未连接局域网，无法使用手机表单"
                : "用手机打开 " + RemoteWebContract.url(host, path));
    }

    private void connect(String currentToken) {
        // The address and user are trimmed; the password is sent exactly as typed.
        String url = urlInput.getText().toString().trim();
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (connectOperation != null) connectOperation.cancel();
        // The button stays disabled until a failure re-enables it; on success the page finishes.
        connectButton.setEnabled(false);
        connectOperation = connectionActions.connect(url, username, password, currentToken,
                new LxServerConnectionActions.Callback() {
                    @Override
                    public void onSuccess(String token, String message) {
                        runOnUiThread(() -> {
                            // The configuration is saved only after the server accepts it,
                            // together with the token the server returned.
                            LxServerPreferences.saveConfig(ConfigActivity.this, url, username, password, token);
                            BackendPreferences.setMode(ConfigActivity.this, BackendMode.LXSERVER);
                            // The shared client is reset so later requests use the new address and
                            // token.
                            LxServerTransport.resetClient();
                            Toast.makeText(ConfigActivity.this, message, Toast.LENGTH_SHORT).show();
                            finish();
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        runOnUiThread(() -> {
                            connectButton.setEnabled(true);
                            // A null error falls back to a generic failure text.
                            Toast.makeText(ConfigActivity.this, error == null ? "连接失败" : error,
                                    Toast.LENGTH_LONG).show();
                        });
                    }
                });
    }

    private void importSource() {
        // Disabled until a failure re-enables it; success finishes the page.
        importButton.setEnabled(false);
        sourceStatus.setText("正在导入音源…");
        // The source URL is trimmed before import.
        importActions.importSource(sourceUrlInput.getText().toString().trim(), new SourceImportActions.Callback() {
            @Override
            public void onSuccess(ImportedSource source, JsonObject capabilitiesReport) {
                runOnUiThread(() -> {
                    BackendPreferences.setMode(ConfigActivity.this, BackendMode.DIRECT_SOURCE);
                    // A missing version adds nothing; otherwise the name is followed by a space
                    // and the version.
                    String version = source.metadata.version == null ? "" : " " + source.metadata.version;
                    sourceName.setText(source.metadata.name + version);
                    sourceStatus.setText("能力：" + capabilities(capabilitiesReport));
                    // The capability list is built again for the toast.
                    Toast.makeText(ConfigActivity.this, "已导入音源 " + sourceName.getText() + "（"
                            + capabilities(capabilitiesReport) + "）", Toast.LENGTH_LONG).show();
                    finish();
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    importButton.setEnabled(true);
                    // A null error falls back to a generic failure text.
                    sourceStatus.setText(error == null ? "导入失败" : error);
                });
            }
        });
    }

    /** The keys the script reported with a value, e.g. "musicUrl". */
    private static String capabilities(JsonObject report) {
        // Keys are kept in the report's iteration order.
        List<String> enabled = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : report.entrySet()) {
            // Keys whose value is JSON null are skipped, so a report whose musicUrl has a value
            // and whose other key is null gives "musicUrl".
            if (!entry.getValue().isJsonNull()) enabled.add(entry.getKey());
        }
        // An empty result shows the text for none; otherwise the keys are joined with " · ".
        return enabled.isEmpty() ? "无" : TextUtils.join(" · ", enabled);
    }
}
