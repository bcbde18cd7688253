/*
 * Drives FetchDatabase against TestWeb with a fixed cloud id; each run waits until the list gets
 * an adapter and then inspects its rows. The cases cover an empty result, the page scraper
 * stopping at a malformed entry, a cloud limit of 15 at start versus 200 otherwise, default art at
 * start, and a single retry after a too-short cloud reply.
 */
package com.norlavel.free.gong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetchDatabaseTest {

    FirstPageActivity activity;
    ListView list;
    FetchDatabase fetcher = new FetchDatabase();

    @Before
    public void setUp() throws Exception {
        TestWeb.start();
        activity = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        list = new ListView(activity);
        // This id goes into every cloud request as client_id, as the URL checks below show.
        new Utils().setCloudId(activity, "gong-client-2");
    }

    private GenreListviewAdapter run(String query, boolean onStart, boolean cloud) throws InterruptedException {
        fetcher.run(activity, list, query, onStart, cloud);
        // The fetch completes on another thread, so waiting for the adapter is how a test knows
        // the results arrived.
        TestWeb.waitFor(() -> list.getAdapter() != null);
        return fetcher.getAdapter();
    }

    /**
     * Keeps only the cloud API calls from the full log of requested URIs.
     */
    private List<String> cloudRequests() {
        List<String> found = new ArrayList<>();
        for (String uri : TestWeb.asked) {
            if (uri.contains("/tracks.json")) found.add(uri);
        }
        return found;
    }

    @Test
    public void searchWithNoMatchGivesEmptyList() throws Exception {
        assertEquals(0, run("zzzz", false, false).getCount());
    }

    @Test
    public void scraperKeepsEntriesBeforeBrokenOne() throws Exception {
        String good = "<span class=\"playtxt\"><a href=\"/a\">Ann</a></span><span class=\"ptxt-track\"><a href=\"/t\">Song</a></span>"
                + "<span class=\"playicn\"><a href=\"http://h/ann.wav\" class=\"x\">play</a></span>";
        // Queues a page with a good entry, a playtxt span that has no links, then another good
        // entry; only the first entry survives.
        TestWeb.scripted.add("<html>" + good + "<span class=\"playtxt\">broken</span>" + good + "</html>");
        GenreListviewAdapter rows = run("ann", false, false);
        assertEquals(1, rows.getCount());
        assertEquals("Ann - Song", rows.getTitle(0));
        assertEquals("http://h/ann.wav", rows.getUrl(0));
    }

    @Test
    public void cloudSearchOnStartAsksForFifteenWithDefaultArt() throws Exception {
        GenreListviewAdapter rows = run("rock", true, true);
        assertEquals(1, cloudRequests().size());
        // Start-up cloud search: the query goes in as q and the limit is 15.
        assertTrue(cloudRequests().get(0).endsWith("?client_id=gong-client-2&q=rock&limit=15"));
        assertEquals(2, rows.getCount());
        assertEquals("The Harbor Lights - Royalty Road", rows.getTitle(0));
        assertEquals("default", rows.getImage(0));
        assertEquals("http://api.soundcloud.com/files/harbor-lights-royalty-road.wav?client_id=gong-client-2", rows.getUrl(0));
    }

    @Test
    public void cloudSearchAsksForTwoHundredWithArtwork() throws Exception {
        GenreListviewAdapter rows = run("night music", false, true);
        // A non-start search asks for 200, and the space in the query is sent as %20.
        assertTrue(cloudRequests().get(0).endsWith("&q=night%20music&limit=200"));
        assertEquals(3, rows.getCount());
        assertEquals("http://api.soundcloud.com/art/mito-sands.jpg", rows.getImage(0));
    }

    @Test
    public void cloudSearchRetriesOnceAfterTooShortAnswer() throws Exception {
        // The empty array answers the first request, so a second request follows, and its reply
        // gives the single row.
        TestWeb.scripted.add("[]");
        GenreListviewAdapter rows = run("jazz", false, true);
        assertEquals(2, cloudRequests().size());
        assertEquals(1, rows.getCount());
        assertEquals("Brass Orbit - Night Shift", rows.getTitle(0));
    }
}
