/*
 * Tests PlaybackUrlResolver in direct-source mode: without an imported source script, resolving a
 * queued song's URI fails. Once a script is imported through SourceImportActions, the URI resolves
 * to an audio address built from the song and the preferred quality.
 */
package top.beldator.musictv.player.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import androidx.media3.datasource.DataSpec;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.player.queue.SongMediaItems;
import top.beldator.musictv.settings.AppSettingsPreferences;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.source.ImportedSource;
import top.beldator.musictv.source.SourceImportActions;
import top.beldator.musictv.testing.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackUrlResolverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void directSourceAsksTheActiveScriptAtThePreferredQuality() throws Exception {
        // Mode and quality are set before the resolver exists, and the expected "_128k" in the
        // result comes from this preference.
        BackendPreferences.setMode(app, BackendMode.DIRECT_SOURCE);
        new AppSettingsPreferences(app).setPreferredQuality(AppSettingsPreferences.AudioQuality.QUALITY_128K);
        MusicInfo song = new MusicInfo();
        song.setSource("kg");
        song.setSongmid("4202");
        // The spec uses the URI that SongMediaItems gives the queued item, which is the form the
        // resolver receives during playback.
        DataSpec queued = new DataSpec(SongMediaItems.from(song).localConfiguration.uri);
        PlaybackUrlResolver resolver = new PlaybackUrlResolver(app);
        // No source script is active yet, so resolving throws IOException.
        assertThrows(IOException.class, () -> resolver.resolve(queued));

        AtomicReference<String> imported = new AtomicReference<>();
        // The script is served by StubServers and imported. try-with-resources closes the actions
        // once the import has reported.
        try (SourceImportActions actions = new SourceImportActions(app)) {
            actions.importSource(StubServers.serve("source.js", StubServers.sourceScript()),
                    new SourceImportActions.Callback() {
                        @Override
                        public void onSuccess(ImportedSource source, JsonObject report) {
                            imported.set("ok");
                        }

                        @Override
                        public void onFailure(String error) {
                            imported.set(error);
                        }
                    });
            assertEquals("ok", StubServers.await(imported));
        }
        // After the import, the same spec resolves. Only the part from "/audio/" on is compared,
        // so the host and port do not matter: source "kg", songmid "4202" and quality "128k".
        String url = resolver.resolve(queued).uri.toString();
        assertEquals("/audio/kg/4202_128k.wav", url.substring(url.indexOf("/audio/")));
    }
}
