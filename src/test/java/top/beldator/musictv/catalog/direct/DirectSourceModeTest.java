/*
 * Sets the backend to DIRECT_SOURCE before each test and takes the API from MusicApiProvider. This
 * makes every action run on the provider's direct-mode service against the server that
 * StubServers.platforms() starts once. Tests cover search, ranking boards, playlist detail,
 * lyrics, the stored library and the song-list square; each passes a Box to an action and blocks
 * on its outcome. Expected names, counts and fields are the data that server holds. The library
 * test makes changes through separate PlaylistActions instances and reads them back through
 * loadData.
 */
package top.beldator.musictv.catalog.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.MusicApiProvider;
import top.beldator.musictv.catalog.RankingCatalogActions;
import top.beldator.musictv.catalog.SearchCatalogActions;
import top.beldator.musictv.catalog.model.ListData;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.Playlist;
import top.beldator.musictv.library.PlaylistActions;
import top.beldator.musictv.player.lyrics.LyricCatalogActions;
import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.testing.StubServers;

/** DIRECT_SOURCE mode end to end: the app's actions over the platforms stand-in and Room. */
@RunWith(RobolectricTestRunner.class)
public class DirectSourceModeTest {
    private Context context;

    /**
     * Started once for the whole class; every test reuses it.
     */
    @BeforeClass
    public static void startPlatforms() {
        StubServers.platforms();
    }

    @Before
    public void directMode() {
        context = RuntimeEnvironment.getApplication();
        // Set before each test, because api() looks the service up through MusicApiProvider, which
        // reads the stored mode.
        BackendPreferences.setMode(context, BackendMode.DIRECT_SOURCE);
    }

    /**
     * Looked up on every call instead of kept in a field, so each action uses the service for the
     * mode stored in directMode.
     */
    private LxApiService api() {
        return MusicApiProvider.get(context);
    }

    @Test
    public void searchPagesMatchingSongsOfEachPlatform() {
        SearchCatalogActions search = new SearchCatalogActions(api());
        Box<List<MusicInfo>> kgPage2 = new Box<>();
        // Page 2 of size 2 holds a single song, meaning the query matches three songs in all:
        // items three and four are asked for and only the third exists.
        search.search("林一", "kg", 2, 2, kgPage2);
        MusicInfo kg = kgPage2.get().get(0);
        assertEquals(1, kgPage2.get().size());
        // Fields are joined with slashes so one assertion checks id, name and singer together.
        assertEquals("301004/Rain & Sun/周青、林一", kg.getSongmid() + "/" + kg.getName() + "/" + kg.getSinger());
        assertEquals("http://imge.kugou.com/stdmusic/400/9103.jpg", kg.getPicUrl());
        // Qualities come in ascending order, and the first carries its own hash.
        assertEquals("[128k, 320k, flac]", types(kg));
        assertEquals("8D4F3A4E5A6F7E8D9CA2B3D4E5F60718", kg.getTypes().get(0).getHash());
        Box<List<MusicInfo>> highlighted = new Box<>();
        // For a one-character query the first match must come back as the bare song name.
        search.search("风", "kg", 1, 20, highlighted);
        assertEquals("海边的风", highlighted.get().get(0).getName());

        Box<List<MusicInfo>> mg = new Box<>();
        // Three matches in this order; the third is used below for singer, album, formatted
        // interval and lyric URL.
        search.search("陈默", "mg", 1, 20, mg);
        assertEquals("[远方的灯, 海盐汽水, 雪夜来信]", names(mg.get()));
        MusicInfo snow = mg.get().get(2);
        assertEquals("许安、陈默/冬日/04:14", snow.getSinger() + "/" + snow.getAlbumName() + "/" + snow.getInterval());
        assertEquals("https://d.musicapp.migu.cn/lyric/6005750004.lrc", snow.getLrcUrl());
    }

    @Test
    public void boardSongsFollowTheBoard() {
        RankingCatalogActions ranking = new RankingCatalogActions(api());
        Box<List<MusicInfo>> kg = new Box<>();
        ranking.loadSongs("kg", "8888", kg);
        assertEquals("[山谷回声, 海边的风, Rain & Sun, 夜行列车, 纸飞机, 晚安城市]", names(kg.get()));
        // Interval text and seconds must agree: 04:22 is 4 × 60 + 22 = 262.
        assertEquals("白鹿/04:22/262", kg.get().get(0).getSinger() + "/" + kg.get().get(0).getInterval()
                + "/" + kg.get().get(0).getIntervalSeconds());
        Box<List<MusicInfo>> repeated = new Box<>();
        // Another board gives its own, shorter list.
        ranking.loadSongs("kg", "23784", repeated);
        assertEquals("[晚安城市, Rain & Sun]", names(repeated.get()));
        Box<List<MusicInfo>> mg = new Box<>();
        ranking.loadSongs("mg", "27553319", mg);
        assertEquals("[风筝线, 远方的灯, 雪夜来信]", names(mg.get()));
        // A song on this platform lists its own quality set.
        assertEquals("[128k, flac, flac24bit]", types(mg.get().get(0)));
    }

    @Test
    public void playlistDetailOfPagesShareLinksAndMg() {
        // Only the API is passed; the other three constructor arguments are null throughout these
        // tests.
        PlaylistActions actions = new PlaylistActions(api(), null, null, null);
        Box<Playlist> kg = new Box<>();
        // A "kg__id_" prefixed id resolves to the bare playlist id 2001.
        actions.loadDetail("kg", "kg__id_2001", kg);
        assertEquals("2001", kg.get().getId());
        assertEquals("[海边的风, 夜行列车, Rain & Sun]", names(kg.get().getSongs()));
        assertEquals("[128k, 320k, flac]", types(kg.get().getSongs().get(0)));
        Box<Playlist> shared = new Box<>();
        // A share link is accepted in place of an id and yields the name, creator and songs of
        // that playlist.
        actions.loadDetail("kg", "https://m.kugou.com/songlist/gcid_3zh7kgval02/", shared);
        assertEquals("童年的纸飞机/小周/[纸飞机, Rain & Sun]", shared.get().getName() + "/"
                + shared.get().getCreator() + "/" + names(shared.get().getSongs()));
        // Song durations are formatted as minutes and seconds.
        assertEquals("04:03", shared.get().getSongs().get(0).getInterval());
        Box<Playlist> mg = new Box<>();
        actions.loadDetail("mg", "228114500", mg);
        // The reported song count is checked along with the name and creator.
        assertEquals("冬日来信/陈默/4", mg.get().getName() + "/" + mg.get().getCreator() + "/" + mg.get().getSongCount());
        assertEquals("https://d.musicapp.migu.cn/prod/cover/1130003.jpg", mg.get().getSongs().get(0).getPicUrl());
    }

    @Test
    public void lyricsComeFromEachPlatform() {
        // Built from the context alone, so lyrics do not go through the API service the other
        // tests use.
        LyricCatalogActions lyrics = new LyricCatalogActions(context);
        Box<Object> kg = new Box<>();
        // Song fields are given to song() as alternating keys and values.
        lyrics.request(song("kg", "name", "海边的风", "hash", "5A1C0F1B2E3D4C5B6A7980A1B2C3D4E5", "interval", "03:35"), kg);
        assertTrue(((String[]) kg.get())[0].startsWith("[00:00.50]海边的风\n[00:05.20]吹过旧码头"));
        Box<Object> none = new Box<>();
        // An empty hash still succeeds, with a null lyric instead of a failure; the cast to
        // String[] fails if onFailure was called.
        lyrics.request(song("kg", "name", "晚安城市", "hash", "", "interval", "03:19"), none);
        assertNull(((String[]) none.get())[0]);
        Box<Object> mg = new Box<>();
        // This platform's lyrics come from the lrc and trc URLs; index 0 holds the lyric and index
        // 2 the translation.
        lyrics.request(song("mg", "lrcUrl", "https://d.musicapp.migu.cn/lyric/6005750001.lrc",
                "trcUrl", "https://d.musicapp.migu.cn/lyric/6005750001.trc"), mg);
        String[] mgLyric = (String[]) mg.get();
        assertTrue(mgLyric[0].startsWith("[00:00.50]远方的灯"));
        assertTrue(mgLyric[2].startsWith("[00:00.50]The distant light"));
    }

    @Test
    public void libraryChangesPersistAcrossProviders() {
        Box<List<MusicInfo>> found = new Box<>();
        // The first two matches are collected into a new playlist and the third is added
        // afterwards.
        new SearchCatalogActions(api()).search("陈默", "mg", 1, 20, found);
        List<MusicInfo> songs = found.get();
        Box<Object> collected = new Box<>();
        new PlaylistActions(api(), null, null, null)
                .collectPlaylist("夜里听", "mg", "228114498", songs.subList(0, 2), collected);
        // "created" means no playlist of that name existed, so no overwrite was asked for.
        assertEquals("created", collected.get());
        Box<PlaylistActions.AddResult> added = new Box<>();
        new PlaylistActions(api(), null, null, null).addSong("夜里听", songs.get(2), added);
        // Two collected songs plus one added makes 3.
        assertEquals(3, added.get().getSongCount());
        Box<PlaylistActions.FavoriteResult> favourite = new Box<>();
        new PlaylistActions(api(), null, null, null).toggleFavorite(songs.get(1), favourite);
        // The song was not a favourite, so toggling makes it one.
        assertTrue(favourite.get().isFavorite());
        String id = library().getUserList().get(0).getId();
        Box<PlaylistActions.PlaylistChangeResult> renamed = new Box<>();
        // The padded name is expected to be stored trimmed.
        new PlaylistActions(api(), null, null, null).renamePlaylist(id, " 深夜 ", renamed);
        // get() here only waits for the rename to finish; its result is not checked.
        renamed.get();

        ListData stored = library();
        Playlist playlist = stored.getUserList().get(0);
        // The added song, the third match, is stored first and the two collected songs follow in
        // their original order.
        assertEquals("深夜/mg/[雪夜来信, 远方的灯, 海盐汽水]", playlist.getName() + "/" + playlist.getSource()
                + "/" + names(playlist.getSongs()));
        // Only the toggled song, the second match, is in the love list.
        assertEquals("[海盐汽水]", names(stored.getLoveList()));
        Box<PlaylistActions.PlaylistChangeResult> deleted = new Box<>();
        new PlaylistActions(api(), null, null, null).deletePlaylist(id, deleted);
        deleted.get();
        assertTrue(library().getUserList().isEmpty());
    }

    @Test
    public void playlistSquareSortsFiltersAndPages() throws Exception {
        assertEquals("[山谷晚安, 海风与列车, 童年的纸飞机]", square("kg", null, "hot"));
        assertEquals("[童年的纸飞机, 海风与列车, 山谷晚安]", square("kg", "", "new"));
        assertEquals("[山谷晚安, 童年的纸飞机]", square("kg", "102", null));
        assertEquals("[冬日来信, 夜里的灯, 春日放风筝]", square("mg", null, null));
        assertEquals("[冬日来信, 春日放风筝]", square("mg", "1000094", null));
        // The raw JSON carries a total of 3 and the play_count of the first playlist as text.
        JsonObject kg = JsonParser.parseString(api().getSongList("kg", null, null, 1).execute().body().string())
                .getAsJsonObject();
        assertEquals("3/990000", kg.get("total").getAsInt() + "/"
                + kg.getAsJsonArray("list").get(0).getAsJsonObject().get("play_count").getAsString());
    }

    @Test
    public void callsNoCatalogAnswersFailThroughTheirCall() {
        SearchCatalogActions search = new SearchCatalogActions(api());
        Box<List<String>> hot = new Box<>();
        search.loadHotSearch("kg", hot);
        assertEquals(SearchCatalogActions.Failure.Kind.TRANSPORT, hot.outcome());
        Box<List<MusicInfo>> otherSource = new Box<>();
        search.search("风", "tx", 1, 20, otherSource);
        assertEquals(SearchCatalogActions.Failure.Kind.TRANSPORT, otherSource.outcome());
        Box<Playlist> missing = new Box<>();
        new PlaylistActions(api(), null, null, null).loadDetail("mg", "1", missing);
        assertEquals(PlaylistActions.Failure.Kind.TRANSPORT, missing.outcome());
        Box<List<MusicInfo>> unknownBoard = new Box<>();
        new RankingCatalogActions(api()).loadSongs("kg", "1", unknownBoard);
        assertEquals(RankingCatalogActions.Failure.Kind.TRANSPORT, unknownBoard.outcome());
    }

    /**
     * Sends the request synchronously with execute and returns the playlist names in server order.
     */
    private String square(String source, String tag, String sort) throws Exception {
        JsonArray list = JsonParser.parseString(api().getSongList(source, tag, sort, 1).execute().body().string())
                .getAsJsonObject().getAsJsonArray("list");
        List<String> names = new ArrayList<>();
        for (JsonElement item : list) names.add(item.getAsJsonObject().get("name").getAsString());
        return names.toString();
    }

    /**
     * Reads the whole stored library through loadData.
     */
    private ListData library() {
        Box<ListData> data = new Box<>();
        new PlaylistActions(api(), null, null, null).loadData(data);
        return data.get();
    }

    /**
     * Keys and values alternate; an odd count throws on fields[i + 1], for example three fields
     * reach index 3.
     */
    private static Map<String, String> song(String source, String... fields) {
        Map<String, String> song = new HashMap<>();
        song.put("source", source);
        for (int i = 0; i < fields.length; i += 2) song.put(fields[i], fields[i + 1]);
        return song;
    }

    private static String names(List<MusicInfo> songs) {
        List<String> names = new ArrayList<>();
        for (MusicInfo song : songs) names.add(song.getName());
        return names.toString();
    }

    private static String types(MusicInfo song) {
        List<String> types = new ArrayList<>();
        for (MusicInfo.Quality quality : song.getTypes()) types.add(quality.getType());
        return types.toString();
    }

    /** Every callback kind of the actions: keeps the first outcome (a failure as its kind). */
    private static final class Box<T> implements SearchCatalogActions.Callback<T>,
            RankingCatalogActions.Callback<T>, PlaylistActions.Callback<T>,
            PlaylistActions.CollectCallback, LyricCatalogActions.Callback {
        /**
         * Success, collect, lyric and failure callbacks all write to this one reference; failures
         * are stored as their Kind and lyric failures as text.
         */
        private final AtomicReference<Object> value = new AtomicReference<>();

        @Override public void onSuccess(T result) { value.set(result); }
        @Override public void onFailure(SearchCatalogActions.Failure failure) { value.set(failure.getKind()); }
        @Override public void onFailure(RankingCatalogActions.Failure failure) { value.set(failure.getKind()); }
        @Override public void onFailure(PlaylistActions.Failure failure) { value.set(failure.getKind()); }
        /**
         * Collect outcomes are stored as fixed strings that tests compare directly.
         */
        @Override public void onCreated() { value.set("created"); }
        @Override public void onOverwriteRequired(PlaylistActions.OverwriteConfirmation c) { value.set("overwrite"); }
        @Override public void onOverwritten() { value.set("overwritten"); }
        /**
         * Packed as lyric, lxlyric, tlyric, so index 2 is the translation.
         */
        @Override public void onSuccess(String lyric, String lxlyric, String tlyric) {
            value.set(new String[] {lyric, lxlyric, tlyric});
        }
        @Override public void onFailure(String message) { value.set("failed: " + message); }

        /**
         * The unchecked cast lets success cases read a typed result; when a failure Kind was
         * stored, the mismatch shows only where the value is used.
         */
        @SuppressWarnings("unchecked")
        T get() {
            return (T) outcome();
        }

        Object outcome() {
            return StubServers.await(value);
        }
    }
}
