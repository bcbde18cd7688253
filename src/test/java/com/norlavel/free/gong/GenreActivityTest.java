/*
 * Opens GenreActivity for the Rock genre with TestWeb answering its page request. It checks the
 * title and the banner, which stays hidden unless the ads flag is on. A row tap must start
 * PlayerActivity with that row's title and url and no cover, and up must point at MainActivity.
 */
package com.norlavel.free.gong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenreActivityTest {

    GenreActivity genre;

    @Before
    public void setUp() throws Exception {
        // Started before each test, so the page request made during activity setup has a server to
        // answer it.
        TestWeb.start();
    }

    private void open() {
        // The two extras supply the title text and the genre page the activity loads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenreActivity.class)
                .putExtra("genre_title", "Rock")
                .putExtra("genre_url", "http://freemusicarchive.org/genre/Rock/");
        genre = Robolectric.buildActivity(GenreActivity.class, intent).setup().get();
    }

    @Test
    public void genrePageListsItsTracksPlaysAndGoesUp() throws Exception {
        open();
        assertEquals("Genre: Rock", genre.getTitle());
        // With the ads flag unset it reads false, so the banner stays gone.
        assertEquals(View.GONE, genre.findViewById(R.id.adView).getVisibility());
        ListView list = genre.findViewById(R.id.listview_result);
        TestWeb.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        Intent play = shadowOf(genre).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("The Harbor Lights - Royalty Road", play.getStringExtra("title"));
        assertEquals("http://freemusicarchive.org/files/harbor-lights-royalty-road.wav", play.getStringExtra("url"));
        // Unlike MainActivity's rows, which always pass a fixed cover URL.
        assertFalse(play.hasExtra("cover"));

        // up goes to the manifest's parent (the framework's navigateUpTo does not run here)
        assertEquals(MainActivity.class.getName(), genre.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void bannerShowsWhenAdmobEnabled() {
        new Utils().setEnableAdmob(RuntimeEnvironment.getApplication(), true);
        open();
        assertEquals(View.VISIBLE, genre.findViewById(R.id.adView).getVisibility());
    }
}
