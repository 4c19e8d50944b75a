/*
 * Tests the two-step import in PlaylistImportActions: prepare turns share text into a
 * PlaylistImportPreview, and commit writes it as a new user playlist or refreshes the copy
 * imported before. Both executors are Runnable::run, so each stage runs on the calling thread and
 * the callback result is ready for the await helper. Other tests cover LibraryMutationCoordinator
 * recovering after a task throws, and the failure kinds for an unknown link, a missing playlist,
 * and a write that cannot reach the server.
 */
package top.beldator.musictv.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.PlaylistLinkResolver;
import top.beldator.musictv.catalog.lxserver.LxServerTransport;
import top.beldator.musictv.catalog.model.ListData;
import top.beldator.musictv.testing.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistImportActionsTest {

    /**
     * The link sits inside surrounding share text. Its source and id yield identity key "wy:9001",
     * even though prepare is also given "kg".
     */
    private static final String LINK = "分享歌单 https://music.163.com/playlist?id=9001&userid=7";
    private final LxApiService api = LxServerTransport.createApiService(
            RuntimeEnvironment.getApplication(), StubServers.lxserver());
    /**
     * Passing Runnable::run for both executors makes the background and callback stages
     * synchronous in the test.
     */
    private final PlaylistImportActions actions = new PlaylistImportActions(api, "tester", "secret123",
            "", new PlaylistLinkResolver(), Runnable::run, Runnable::run);

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object await(java.util.function.Consumer<PlaylistImportActions.Callback> action) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        action.accept(new PlaylistImportActions.Callback<Object>() {
            @Override public void onSuccess(Object value) { outcome.set(value); }
            @Override public void onFailure(PlaylistImportActions.Failure failure) { outcome.set(failure.getKind()); }
        });
        return StubServers.await(outcome);
    }

    /**
     * Each import is checked at the preview stage: all 10 of the playlist's 10 songs are
     * importable. The result's refreshed flag must agree with what the preview predicted.
     */
    private PlaylistImportActions.ImportResult importLink() {
        PlaylistImportPreview preview = (PlaylistImportPreview) await(
                callback -> actions.prepare(LINK, "kg", callback));
        assertEquals("wy:9001 10 10", preview.getReference().identityKey() + " "
                + preview.getImportableCount() + " " + preview.getOriginalCount());
        PlaylistImportActions.ImportResult result = (PlaylistImportActions.ImportResult) await(
                callback -> actions.commit(preview, callback));
        assertEquals(preview.isRefresh(), result.isRefreshed());
        return result;
    }

    @Test
    public void importCreatesAPlaylistAndASecondImportRefreshesIt() throws IOException {
        // The first import creates "海边的夜晚" with 10 songs. The second import of the same link
        // refreshes it in place and keeps the same playlist id.
        PlaylistImportActions.ImportResult first = importLink();
        assertFalse(first.isRefreshed());
        assertEquals("海边的夜晚 10", first.getPlaylistName() + " " + first.getImportedCount());
        PlaylistImportActions.ImportResult second = importLink();
        assertTrue(second.isRefreshed());
        assertEquals(first.getPlaylistId(), second.getPlaylistId());

        // Reads the library through PlaylistActions. A failed read is passed on as a null value,
        // so the test then fails on the playlist loop below.
        ListData data = (ListData) await(callback -> new PlaylistActions(api, "tester", "secret123", "")
                .loadData(new PlaylistActions.Callback<ListData>() {
                    @Override public void onSuccess(ListData value) { callback.onSuccess(value); }
                    @Override public void onFailure(PlaylistActions.Failure failure) { callback.onSuccess(null); }
                }));
        int copies = 0;
        // Exactly one user playlist may carry source list id "9001", which proves the refresh did
        // not add a second copy.
        for (var playlist : data.getUserList()) if ("9001".equals(playlist.getSourceListId())) copies++;
        assertEquals(1, copies);

        // A refresh whose write never reaches the server still finds the playlist from before.
        int closedPort;
        // Port 0 lets the system pick a free port, and closing the socket at the end of the try
        // leaves nothing listening on it, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        LxApiService unreachable = LxServerTransport.createApiService(
                RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + closedPort + "/");
        // The proxy sends only updateUserList to the unreachable service and every other call to
        // the working one. Prepare, which still finds the earlier import, succeeds, and only the
        // commit's write fails, surfacing as TRANSPORT.
        LxApiService writesFail = (LxApiService) Proxy.newProxyInstance(LxApiService.class.getClassLoader(),
                new Class<?>[]{LxApiService.class}, (proxy, method, args) -> method.invoke(
                        method.getName().equals("updateUserList") ? unreachable : api, args));
        PlaylistImportActions failingWrites = new PlaylistImportActions(writesFail, "tester", "secret123",
                "", new PlaylistLinkResolver(), Runnable::run, Runnable::run);
        PlaylistImportPreview preview = (PlaylistImportPreview) await(
                callback -> failingWrites.prepare(LINK, "kg", callback));
        assertEquals(PlaylistImportActions.Failure.Kind.TRANSPORT,
                await(callback -> failingWrites.commit(preview, callback)));
    }

    @Test
    public void aChangeThatThrowsLeavesTheQueueToTheNextOne() {
        // The first task throws before it can signal completion. enqueue rethrows that exception,
        // and the next enqueued task still runs, before enqueue returns.
        LibraryMutationCoordinator queue = new LibraryMutationCoordinator();
        assertThrows(IllegalStateException.class, () -> queue.enqueue(done -> {
            throw new IllegalStateException("no server address");
        }));
        AtomicBoolean ran = new AtomicBoolean();
        queue.enqueue(done -> ran.set(true));
        assertTrue(ran.get());
    }

    @Test
    public void prepareFailsForUnknownInputAndMissingPlaylists() {
        // A link the resolver does not recognise fails with INVALID_INPUT. The bare id "404404"
        // resolves, but the stub has no such playlist, so it fails with DETAIL_RESPONSE.
        assertEquals(PlaylistImportActions.Failure.Kind.INVALID_INPUT,
                await(callback -> actions.prepare("https://example.com/x", "wy", callback)));
        assertEquals(PlaylistImportActions.Failure.Kind.DETAIL_RESPONSE,
                await(callback -> actions.prepare("404404", "wy", callback)));
    }
}
