/*
 * Robolectric tests for ConfigActivity, the backend connection screen. Each test opens the
 * activity with an intent carrying initial_backend_mode and server_url. It then drives either the
 * on-screen form (type, then the connect button) or the phone form, which the activity serves on
 * RemoteWebContract.PORT and which post reaches over HTTP. Because results arrive asynchronously,
 * the tests poll with StubServers.await until the activity finishes or a toast appears. Only then
 * do they read what LxServerPreferences, BackendPreferences and SourceRuntimeManager hold. The
 * controller field carries the activity from open to close.
 */
package top.beldator.musictv.ui.settings.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static top.beldator.musictv.testing.StubServers.await;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import top.beldator.musictv.R;
import top.beldator.musictv.remote.RemoteWebContract;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.settings.LxServerPreferences;
import top.beldator.musictv.source.SourceRuntimeManager;
import top.beldator.musictv.testing.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<ConfigActivity> controller;

    /**
     * Either extra may be null; the phone-server test passes null for both. The controller is kept
     * in the field so close can tear the activity down.
     */
    private ConfigActivity open(String mode, String serverUrl) {
        Intent intent = new Intent(context, ConfigActivity.class)
                .putExtra("initial_backend_mode", mode).putExtra("server_url", serverUrl);
        controller = Robolectric.buildActivity(ConfigActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void close() {
        // Stops the phone form so the next test can have the port.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Sets the field text directly, with no key events.
     */
    private static void type(ConfigActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Sends the pairs as an URL-encoded POST body to the local port. Names and values alternate,
     * so an odd count throws at pairs[i + 1]. Only values are encoded: ("url", "a b") gives
     * "url=a+b".
     */
    private static void post(String path, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // Only the first pair goes without a leading "&".
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + RemoteWebContract.PORT + path).openConnection();
        // Turning on output makes HttpURLConnection send the request as a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        // Reads the whole response body after the 200 check.
        connection.getInputStream().readAllBytes();
    }

    @Test
    public void connectingToTheStandInStoresAddressUserAndMode() throws Exception {
        String server = StubServers.lxserver();
        ConfigActivity activity = open("LXSERVER", server);
        type(activity, R.id.etUsername, "tester");
        type(activity, R.id.etPassword, "secret123");
        activity.findViewById(R.id.btnConnect).performClick();
        // A successful connection finishes the activity, so the test polls for that before reading
        // preferences.
        await(activity::isFinishing);

        assertEquals(server, LxServerPreferences.getServerUrl(context));
        assertEquals("tester", LxServerPreferences.getUsername(context));
        // A token came back from the server and was stored.
        assertFalse(LxServerPreferences.getToken(context).isEmpty());
        assertEquals(BackendMode.LXSERVER, BackendPreferences.getMode(context));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStoresNothing() throws Exception {
        ConfigActivity activity = open("LXSERVER", StubServers.lxserver());
        type(activity, R.id.etUsername, "tester");
        type(activity, R.id.etPassword, "wrong");
        activity.findViewById(R.id.btnConnect).performClick();
        // A failed login shows the server's message as a toast; the test waits for that exact
        // text.
        await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));

        // The activity stays open, and neither the server address nor a backend mode is saved.
        assertFalse(activity.isFinishing());
        assertEquals("", LxServerPreferences.getServerUrl(context));
        assertEquals(BackendMode.NONE, BackendPreferences.getMode(context));
    }

    @Test
    public void thePhoneServerFormFillsThePageAndConnects() throws Exception {
        String server = StubServers.lxserver();
        ConfigActivity activity = open(null, null);
        // With no extras the page must still show a non-empty IP address label.
        assertTrue(((TextView) activity.findViewById(R.id.tvIpAddress)).getText().length() > 0);

        post(RemoteWebContract.SERVER_CONFIG_SUBMIT_PATH, "url", server, "username", "tester", "password", "secret123");
        await(activity::isFinishing);
        // The URL posted from the phone was copied into the on-screen URL field before connecting.
        assertEquals(server, ((EditText) activity.findViewById(R.id.etUrl)).getText().toString());
        assertEquals(server, LxServerPreferences.getServerUrl(context));
        assertEquals(BackendMode.LXSERVER, BackendPreferences.getMode(context));
    }

    @Test
    public void thePhoneSourceFormImportsAndActivatesTheScript() throws Exception {
        // Serves the script under phone.js and returns the URL it can be fetched from, which is
        // then posted as the import URL.
        String script = StubServers.serve("phone.js", StubServers.sourceScript());
        ConfigActivity activity = open("DIRECT_SOURCE", null);

        post(RemoteWebContract.SOURCE_IMPORT_SUBMIT_PATH, "url", script);
        await(activity::isFinishing);
        // After import, the page shows the script's name with its version and lists its
        // capabilities.
        assertEquals("本机替身音源 1.0.0", ((TextView) activity.findViewById(R.id.tvSourceName)).getText().toString());
        assertEquals("能力：musicUrl", ((TextView) activity.findViewById(R.id.tvSourceStatus)).getText().toString());
        assertEquals(BackendMode.DIRECT_SOURCE, BackendPreferences.getMode(context));
        // The active source remembers the URL it was imported from.
        assertEquals(script, SourceRuntimeManager.get(context).getActiveSource().importUrl);
    }
}
