package top.beldator.musictv.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.beldator.musictv.catalog.lxserver.LxServerTransport;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.catalog.model.RankingBoard;
import top.beldator.musictv.testing.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CatalogActionsTest {

    private final LxApiService api = LxServerTransport.createApiService(
            RuntimeEnvironment.getApplication(), StubServers.lxserver());

    /** Collects one outcome of any of the catalog actions' callbacks. */
    private static final class Outcome<T> implements SearchCatalogActions.Callback<T>,
            RankingCatalogActions.Callback<T> {
        final AtomicReference<Object> value = new AtomicReference<>();

        @Override public void onSuccess(T result) { value.set(result); }
        @Override public void onFailure(SearchCatalogActions.Failure failure) { value.set(failure.getKind()); }
        @Override public void onFailure(RankingCatalogActions.Failure failure) { value.set(failure.getKind()); }

        Object get() { return StubServers.await(value); }
    }

    private static List<String> names(Object songs) {
        List<String> names = new ArrayList<>();
        for (Object song : (List<?>) songs) names.add(((MusicInfo) song).getName());
        return names;
    }

    @Test
    public void searchPagesThroughMatchingSongs() {
        SearchCatalogActions actions = new SearchCatalogActions(api);
        Outcome<List<MusicInfo>> first = new Outcome<>();
        Outcome<List<MusicInfo>> second = new Outcome<>();
        actions.search("ivy lane", "wy", 1, 1, first);
        actions.search("ivy lane", "wy", 2, 1, second);
        assertEquals(List.of("Paper Moon Parade"), names(first.get()));
        MusicInfo song = ((List<MusicInfo>) second.get()).get(0);
        assertEquals("Slow Rain Letters wy 1005 03:25", song.getName() + " " + song.getSource() + " "
                + song.getSongmid() + " " + song.getInterval());
        assertTrue(song.getPicUrl().endsWith("/cover/wy/1005.png"));
    }

    @Test
    public void hotSearchKeepsTheTopTenKeywords() {
        Outcome<List<String>> outcome = new Outcome<>();
        new SearchCatalogActions(api).loadHotSearch("wy", outcome);
        List<?> keywords = (List<?>) outcome.get();
        assertEquals(10, keywords.size());
        assertEquals("星河电台", keywords.get(0));
    }

    @Test
    public void suggestionsMatchTheTypedText() {
        AtomicReference<Object> value = new AtomicReference<>();
        new SearchSuggestionActions(api).load("林一", "wy", new SearchSuggestionActions.Callback() {
            @Override public void onSuccess(List<String> suggestions) { value.set(suggestions); }
            @Override public void onFailure(SearchSuggestionActions.Failure failure) { value.set(failure); }
        });
        assertEquals(List.of("林一舟", "晚风信箱 林一舟", "城市候鸟 林一舟", "月台 林一舟"),
                StubServers.await(value));
    }

    @Test
    public void boardsOfASourceAndTheirSongs() {
        RankingCatalogActions actions = new RankingCatalogActions(api);
        Outcome<List<RankingBoard>> boards = new Outcome<>();
        actions.loadBoards("kg", boards);
        RankingBoard board = ((List<RankingBoard>) boards.get()).get(1);
        assertEquals("新歌榜", board.getName());

        Outcome<List<MusicInfo>> songs = new Outcome<>();
        actions.loadSongs("kg", board.getId(), songs);
        assertEquals(List.of("Lighthouse", "霓虹深处", "Midnight Arcade", "向日葵", "归途", "旧时光"),
                names(songs.get()));
    }

    @Test
    public void unknownBoardsAndSourcesFailAsResponses() {
        Outcome<List<MusicInfo>> board = new Outcome<>();
        Outcome<List<MusicInfo>> search = new Outcome<>();
        new RankingCatalogActions(api).loadSongs("kg", "kg__none", board);
        new SearchCatalogActions(api).search("a", "xx", 1, 10, search);
        assertEquals(RankingCatalogActions.Failure.Kind.RESPONSE, board.get());
        assertEquals(SearchCatalogActions.Failure.Kind.RESPONSE, search.get());
    }
}
