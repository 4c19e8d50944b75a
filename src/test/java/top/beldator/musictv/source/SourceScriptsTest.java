/*
 * Tests that importing source scripts from URLs, rolling back, removing, and parsing script
 * headers all behave as expected, using scripts served from a small HTTP server inside the JVM.
 * importText serves the text through StubServers.serve and passes the URL to importUrl. importUrl
 * runs SourceImportActions and blocks in StubServers.await until a callback writes an "ok" or
 * "failed" outcome. Each test then checks the shared SourceRuntimeManager, whether
 * SourceScriptStore still holds a previous script, and how many files remain in the app's sources
 * folder.
 */
package top.beldator.musictv.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import top.beldator.musictv.testing.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SourceScriptsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SourceRuntimeManager manager = SourceRuntimeManager.get(context);

    /** Imports through SourceImportActions; "ok <name> <version>" or "failed <message>". */
    private String importText(String name, String script) {
        return importUrl(StubServers.serve(name, script));
    }

    private String importUrl(String url) {
        // The callback may arrive on another thread or be posted to the main looper; await polls
        // this reference, and null means no outcome yet.
        AtomicReference<String> outcome = new AtomicReference<>();
        // The return sits inside the try, so the actions are closed only after await has read the
        // outcome.
        try (SourceImportActions actions = new SourceImportActions(context)) {
            actions.importSource(url, new SourceImportActions.Callback() {
                @Override
                public void onSuccess(ImportedSource source, JsonObject capabilitiesReport) {
                    outcome.set("ok " + source.metadata.name + " " + source.metadata.version);
                }

                @Override
                public void onFailure(String error) {
                    outcome.set("failed " + error);
                }
            });
            return StubServers.await(outcome);
        }
    }

    private static String version(String script, String version) {
        // This only changes anything if the script contains the exact text "@version 1.0.0";
        // otherwise the text is returned unchanged.
        return script.replace("@version 1.0.0", "@version " + version);
    }

    @Test
    public void rollbackAfterASecondImportRestoresTheFirst() throws Exception {
        String script = StubServers.sourceScript();
        // The second script differs in both version and audio path, so the URL that resolveUrl
        // returns shows which script is active.
        String second = version(script, "2.0.0").replace("'/audio/'", "'/v2/audio/'");
        importText("a.js", script);
        importText("b.js", second);
        // Importing the active text again keeps the first one as the previous.
        assertEquals("ok 本机替身音源 2.0.0", importText("c.js", second));
        assertTrue(manager.resolveUrl("kg", Map.of("songmid", "4201"), "128k").contains("/v2/audio/"));

        // Rollback succeeds once and empties the previous slot, which is why the second rollback
        // below returns false and only one script file is left on disk.
        assertTrue(SourceSettingsMutations.rollback(context));
        assertEquals("1.0.0", manager.getActiveSource().metadata.version);
        assertFalse(manager.resolveUrl("kg", Map.of("songmid", "4201"), "128k").contains("/v2/"));
        assertFalse(new SourceScriptStore(context).hasPrevious());
        assertFalse(SourceSettingsMutations.rollback(context));
        assertEquals(1, new File(context.getFilesDir(), "sources").list().length);
    }

    @Test
    public void removeDropsBothScripts() {
        String script = StubServers.sourceScript();
        importText("a.js", script);
        importText("b.js", version(script, "2.0.0"));

        // Remove clears both the active and the previous script, so resolving afterwards has no
        // source and throws IOException.
        assertTrue(SourceSettingsMutations.remove(context));
        assertNull(manager.getActiveSource());
        assertFalse(new SourceScriptStore(context).hasPrevious());
        assertEquals(0, new File(context.getFilesDir(), "sources").list().length);
        assertThrows(IOException.class, () -> manager.resolveUrl("kg", Map.of("songmid", "4201"), "128k"));
    }

    @Test
    public void scriptsThatDoNotLoadOrDownloadAreNotActivated() {
        // A header with only @name gets past the header check, so each of these scripts fails
        // later, while loading or reporting capabilities.
        String header = "/**\n * @name 坏音源\n */\n";
        importText("good.js", StubServers.sourceScript());

        assertEquals("failed 音源脚本没有报告能力", importText("silent.js", header + "var x = 1;"));
        // The unbalanced call is a syntax error, and only the message's prefix is fixed.
        assertTrue(importText("broken.js", header + "host.ready(;").startsWith("failed 音源脚本出错"));
        // Text with no @name header comment is rejected before it is run.
        assertEquals("failed 不是音源脚本：缺少 @name 头注释", importText("page.html", "<html></html>"));
        // x.js is registered with the file server, but the URL is rewritten to missing.js, which
        // was never registered, so the server answers 404.
        assertEquals("failed 下载音源失败：HTTP 404",
                importUrl(StubServers.serve("x.js", "").replace("x.js", "missing.js")));
        // None of the failed imports replaced the good script or pushed it into the previous slot.
        assertEquals("本机替身音源", manager.getActiveSource().metadata.name);
        assertFalse(new SourceScriptStore(context).hasPrevious());
    }

    @Test
    public void headerTagsComeFromTheOpeningComment() throws Exception {
        // The BOM is skipped. Only the opening block comment counts: the first @name wins and is
        // trimmed, "*@version" parses without a space, an empty @author gives null, and the later
        // line comment is ignored.
        ImportedSource source = SourceScriptImporter.parse("http://127.0.0.1/s.js",
                "\uFEFF/*\n * @name  名字 \n *@version 2\n * @author\n * @homepage http://x/ \n * @name 第二个\n */\n"
                        + "// @author 不是头注释\n");
        assertEquals("名字", source.metadata.name);
        assertEquals("2", source.metadata.version);
        assertEquals("http://x/", source.metadata.homepage);
        assertNull(source.metadata.author);
        // A block comment that does not open the script is not a header, so parsing fails.
        assertThrows(IOException.class, () -> SourceScriptImporter.parse("u", "var a; /* @name late */"));
    }
}
