/*
 * Tests the remote server-config form through LoginRemoteSession: the GET page offers the form, a
 * POST without an address is refused, and one valid POST is delivered to the listener once, after
 * which the server stops. Requests go over real HTTP to the fixed RemoteWebContract.PORT on
 * 127.0.0.1.
 */
package top.beldator.musictv.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import top.beldator.musictv.remote.login.LoginRemoteSession;

public class RemoteFormServerTest {
    /**
     * The port is fixed, so this test needs it free on the local machine.
     */
    private static final String BASE = "http://127.0.0.1:" + RemoteWebContract.PORT;

    /** The status code, and the page for GET. */
    private static String send(String path, String form) throws IOException {
        // A non-null form turns the request into a POST of the UTF-8 body. The result reads like
        // "200 <html...>" or "400 ...".
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // For status 400 and above, HttpURLConnection gives the body only through the error
        // stream.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aPostedLoginFormIsDeliveredOnceThenTheServerStops() throws Exception {
        List<String> logins = new CopyOnWriteArrayList<>();
        // The session starts the server from loginFactory and passes each accepted submission to
        // this listener.
        LoginRemoteSession session = new LoginRemoteSession(RemoteFormServer.loginFactory());
        session.start((url, username, password, token) ->
                logins.add(url + "|" + username + "|" + password + "|" + token));
        try {
            String page = send(RemoteWebContract.SERVER_CONFIG_PATH, null);
            assertTrue(page.startsWith("200 "));
            assertTrue(page.contains("action=\"" + RemoteWebContract.SERVER_CONFIG_SUBMIT_PATH + "\""));
            assertTrue(page.contains("name=\"password\" type=\"password\""));

            // Without the address nothing is delivered and the form stays up.
            assertTrue(send(RemoteWebContract.SERVER_CONFIG_SUBMIT_PATH, "url=+&username=a").startsWith("400 "));
            assertTrue(send(RemoteWebContract.SERVER_CONFIG_SUBMIT_PATH,
                    "url=http%3A%2F%2Fh%3A1&username=%E7%94%A8%E6%88%B7&password=p+w").startsWith("200 "));
            // Delivery may happen on another thread, so the test polls for up to 5 seconds. The
            // list is copy-on-write so it can be read safely across threads.
            long deadline = System.currentTimeMillis() + 5000;
            while (logins.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10);
            assertEquals(List.of("http://h:1|用户|p w|"), logins);
            // After one delivery the server is stopped, so a further submit cannot connect and the
            // listener still has exactly one entry.
            assertThrows(IOException.class, () -> send(RemoteWebContract.SERVER_CONFIG_SUBMIT_PATH, "url=x"));
            assertEquals(1, logins.size());
        } finally {
            // Closing in finally frees the fixed port even when an assertion fails.
            session.close();
        }
    }
}
