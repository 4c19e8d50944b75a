/*
 * Tests PlatformLyricScraper.choose, which picks one search result for a song name and artist, or
 * null when no result has that name.
 */
package top.beldator.musictv.player.lyrics;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import top.beldator.musictv.catalog.model.MusicInfo;

@RunWith(RobolectricTestRunner.class)
public class PlatformLyricScraperTest {

    @Test
    public void choosesTheSameNameByTheArtistElseTheFirstSameName() {
        MusicInfo other = song("Rain", "A");
        MusicInfo live = song("rain (Live)", "B");
        MusicInfo byArtist = song("Rain", "周青、林一");
        // "Rain Song" never counts as the same name. For "林一", byArtist wins because its singer
        // list contains that artist. An unknown artist "C" falls back to the first same-name
        // result. "B" picks "rain (Live)", so case and the "(Live)" suffix are ignored and the
        // artist match outranks list order.
        List<MusicInfo> results = List.of(song("Rain Song", "林一"), other, live, byArtist);
        assertSame(byArtist, PlatformLyricScraper.choose(results, "Rain", "林一"));
        assertSame(other, PlatformLyricScraper.choose(results, "Rain", "C"));
        assertSame(live, PlatformLyricScraper.choose(results, "Rain", "B"));
        assertNull(PlatformLyricScraper.choose(results, "Snow", "林一"));
    }

    private static MusicInfo song(String name, String singer) {
        MusicInfo song = new MusicInfo();
        song.setName(name);
        song.setSinger(singer);
        return song;
    }
}
