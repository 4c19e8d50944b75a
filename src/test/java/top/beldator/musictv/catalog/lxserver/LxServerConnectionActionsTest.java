/*
 * Calls LxServerConnectionActions.connect against the StubServers lxserver address and reduces its
 * callback to one string: "ok" with the token and message, or "failed" with the error. Each call
 * passes the existing token "kept", so the test can check whether that token comes back.
 */
package top.beldator.musictv.catalog.lxserver;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.beldator.musictv.testing.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LxServerConnectionActionsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String connect(String url, String user, String password) {
        AtomicReference<String> outcome = new AtomicReference<>();
        // "kept" is the existing token passed in; without a user and password it is expected back
        // unchanged along with the success message.
        new LxServerConnectionActions(context).connect(url, user, password, "kept",
                new LxServerConnectionActions.Callback() {
                    @Override
                    public void onSuccess(String token, String message) {
                        outcome.set("ok " + token + " " + message);
                    }

                    @Override
                    public void onFailure(String error) {
                        outcome.set("failed " + error);
                    }
                });
        return StubServers.await(outcome);
    }

    /** Logging in, and a wrong password, run through ConfigActivityTest. */
    @Test
    public void withoutAnAccountTheServerIsProbedAndBadAddressesFail() {
        assertEquals("ok kept 服务器连接成功，将使用公共功能", connect(StubServers.lxserver(), "", ""));
        assertEquals("failed LXserver address is invalid", connect("http://", "tester", "secret123"));
    }
}
