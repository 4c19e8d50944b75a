/*
 * Runs SearchCatalogActions and RankingCatalogActions under Robolectric against a service that
 * LxServerTransport builds for the StubServers lxserver address. Each test hands an Outcome to an
 * action, blocks in StubServers.await until a value is set, then checks that value or failure
 * kind.
 */
package top.beldator.musictv.catalog;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.beldator.musictv.catalog.lxserver.LxServerTransport;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.testing.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CatalogActionsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own service.
     */
    private final LxApiService api = LxServerTransport.createApiService(
            RuntimeEnvironment.getApplication(), StubServers.lxserver());

    /** Collects one outcome of any of the catalog actions' callbacks. */
    private static final class Outcome<T> implements SearchCatalogActions.Callback<T>,
            RankingCatalogActions.Callback<T> {
        /**
         * Held in an AtomicReference because the callback may run on another thread; a failure is
         * stored as its Kind so tests compare enum values.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        @Override public void onSuccess(T result) { value.set(result); }
        @Override public void onFailure(SearchCatalogActions.Failure failure) { value.set(failure.getKind()); }
        @Override public void onFailure(RankingCatalogActions.Failure failure) { value.set(failure.getKind()); }

        Object get() { return StubServers.await(value); }
    }

    @Test
    public void hotSearchKeepsTheTopTenKeywords() {
        Outcome<List<String>> outcome = new Outcome<>();
        new SearchCatalogActions(api).loadHotSearch("wy", outcome);
        List<?> keywords = (List<?>) outcome.get();
        // Exactly ten keywords are expected, in the order the server gives them.
        assertEquals(10, keywords.size());
        assertEquals("星河电台", keywords.get(0));
    }

    @Test
    public void unknownBoardsAndSourcesFailAsResponses() {
        Outcome<List<MusicInfo>> board = new Outcome<>();
        Outcome<List<MusicInfo>> search = new Outcome<>();
        // "kg__none" is a board the server does not know and "xx" a source it does not know; each
        // is expected to fail with the RESPONSE kind.
        new RankingCatalogActions(api).loadSongs("kg", "kg__none", board);
        new SearchCatalogActions(api).search("a", "xx", 1, 10, search);
        assertEquals(RankingCatalogActions.Failure.Kind.RESPONSE, board.get());
        assertEquals(SearchCatalogActions.Failure.Kind.RESPONSE, search.get());
    }
}
