/*
 * Tests PlaylistActions against the stub lxserver: loading the library, adding a song, toggling a
 * favourite, renaming, and collecting, overwriting and deleting a playlist. Each action is
 * asynchronous. The run helper hands it a callback that stores either the result value or the
 * failure's kind in one reference, then waits on that reference, so a test can assertEquals on
 * success values and failure kinds alike. The tests read and change one shared server library, so
 * a test that renames a playlist renames it back before it ends.
 */
package top.beldator.musictv.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.lxserver.LxServerTransport;
import top.beldator.musictv.catalog.model.ListData;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.Playlist;
import top.beldator.musictv.testing.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActionsTest {

    /**
     * Each test instance builds its own service from LxServerTransport, pointed at the address
     * StubServers.lxserver() returns.
     */
    private final LxApiService api = LxServerTransport.createApiService(
            RuntimeEnvironment.getApplication(), StubServers.lxserver());
    /**
     * The stub accepts "tester"/"secret123". The first test shows that a wrong password makes
     * loadData fail with READ_RESPONSE.
     */
    private final PlaylistActions actions = new PlaylistActions(api, "tester", "secret123", "");

    /** Runs one action and returns its value or its failure kind. */
    @SuppressWarnings("rawtypes")
    private interface Action {
        /**
         * The callback is raw so that this one interface can start actions whose results have
         * different types. Callers cast what run returns.
         */
        PlaylistActions.Operation start(PlaylistActions.Callback callback);
    }

    /**
     * A success stores the value itself and a failure stores only failure.getKind(). The outcome
     * reference is then passed to StubServers.await, and whatever it returns comes back.
     */
    private static Object run(Action action) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        action.start(new PlaylistActions.Callback<Object>() {
            @Override public void onSuccess(Object value) { outcome.set(value); }
            @Override public void onFailure(PlaylistActions.Failure failure) { outcome.set(failure.getKind()); }
        });
        return StubServers.await(outcome);
    }

    private Playlist detail(String source, String id) {
        return (Playlist) run(callback -> actions.loadDetail(source, id, callback));
    }

    /**
     * Reloads the whole ListData on every call, so the result reflects the server after the latest
     * change. Callers rely on a null result when no user playlist has the name.
     */
    private Playlist byName(String name) {
        ListData data = (ListData) run(actions::loadData);
        return PlaylistMutations.findByName(data.getUserList(), name);
    }

    /**
     * Builds a comparable fingerprint such as "wy:1006" or "wy:1008,wy:1001", with one
     * source:songmid entry per song in playlist order.
     */
    private static String songs(Playlist playlist) {
        List<String> mids = new ArrayList<>();
        for (MusicInfo song : playlist.getSongs()) mids.add(song.getSource() + ":" + song.getSongmid());
        return String.join(",", mids);
    }

    @Test
    public void aLibraryTheServerRefusesFailsToRead() {
        assertEquals(PlaylistActions.Failure.Kind.READ_RESPONSE, run(
                new PlaylistActions(api, "tester", "wrong", "")::loadData));
    }

    @Test
    public void addsASongOnceToANamedPlaylist() {
        // Takes the eighth song, index 7, from the stub's "wy" playlist "9001", so it is a real
        // catalog entry to add.
        MusicInfo song = detail("wy", "9001").getSongs().get(7);
        PlaylistActions.AddResult added = (PlaylistActions.AddResult)
                run(callback -> actions.addSong("我的歌单", song, callback));
        assertEquals("我的歌单", added.getPlaylistName());
        // The count reported by addSong must equal the number of songs found when the library is
        // read back.
        assertEquals(songs(byName("我的歌单")).split(",").length, added.getSongCount());
        // The new song is expected at the head of the playlist, ahead of at least one existing
        // entry.
        assertTrue(songs(byName("我的歌单")).startsWith("wy:1008,"));
        // Adding the same song to the same playlist a second time is refused with DUPLICATE_SONG,
        // not stored twice.
        assertEquals(PlaylistActions.Failure.Kind.DUPLICATE_SONG,
                run(callback -> actions.addSong("我的歌单", song, callback)));
    }

    @Test
    public void favouriteTogglesAndIsStored() {
        // The first toggle returns favourite true and the love list read back contains the song.
        // The second toggle on the same song returns false.
        MusicInfo song = detail("tx", "7001").getSongs().get(0);
        assertEquals(true, ((PlaylistActions.FavoriteResult)
                run(callback -> actions.toggleFavorite(song, callback))).isFavorite());
        ListData data = (ListData) run(actions::loadData);
        assertTrue(PlaylistMutations.isFavorite(data.getLoveList(), song));
        assertEquals(false, ((PlaylistActions.FavoriteResult)
                run(callback -> actions.toggleFavorite(song, callback))).isFavorite());
    }

    @Test
    public void renameKeepsNamesUnique() {
        // Renaming onto a name another playlist already has fails with DUPLICATE_NAME. " 夜路 " is
        // stored trimmed and keeps the same id. The last call restores "开车听".
        String id = byName("开车听").getId();
        assertEquals(PlaylistActions.Failure.Kind.DUPLICATE_NAME,
                run(callback -> actions.renamePlaylist(id, "我的歌单", callback)));
        assertEquals("夜路", ((PlaylistActions.PlaylistChangeResult)
                run(callback -> actions.renamePlaylist(id, " 夜路 ", callback))).getPlaylistName());
        assertEquals(id, byName("夜路").getId());
        run(callback -> actions.renamePlaylist(id, "开车听", callback));
    }

    @Test
    public void collectsAPlaylistThenOverwritesItOnConfirmationAndDeletesIt() {
        // The detail's name and songs are fed back into collectPlaylist, so the collected copy
        // carries source list id "9002".
        Playlist square = detail("wy", "9002");
        AtomicReference<Object> outcome = new AtomicReference<>();
        // One callback serves both collect calls. When an overwrite is needed it confirms at once,
        // so the second collect ends in onOverwritten rather than waiting for the user.
        PlaylistActions.CollectCallback callback = new PlaylistActions.CollectCallback() {
            @Override public void onCreated() { outcome.set("created"); }
            @Override public void onOverwriteRequired(PlaylistActions.OverwriteConfirmation confirmation) {
                confirmation.confirm();
            }
            @Override public void onOverwritten() { outcome.set("overwritten"); }
            @Override public void onFailure(PlaylistActions.Failure failure) { outcome.set(failure.getKind()); }
        };
        actions.collectPlaylist(square.getName(), "wy", "9002", square.getSongs(), callback);
        assertEquals("created", StubServers.await(outcome));
        // Clearing the outcome makes the next await wait for the second collect, not return the
        // "created" value left from the first.
        outcome.set(null);
        actions.collectPlaylist(square.getName(), "wy", "9002", square.getSongs().subList(0, 1), callback);
        assertEquals("overwritten", StubServers.await(outcome));

        Playlist collected = byName("安静午后");
        // After the overwrite with subList(0, 1) only the first song remains, so the fingerprint
        // is "wy:1006 9002 1": one song, the source id and a count of 1.
        assertEquals("wy:1006 9002 1", songs(collected) + " " + collected.getSourceListId() + " "
                + collected.getSongCount());
        run(done -> actions.deletePlaylist(collected.getId(), done));
        assertEquals(null, byName("安静午后"));
        // Deleting an id that is already gone fails with TARGET_NOT_FOUND.
        assertEquals(PlaylistActions.Failure.Kind.TARGET_NOT_FOUND,
                run(done -> actions.deletePlaylist(collected.getId(), done)));
    }
}
