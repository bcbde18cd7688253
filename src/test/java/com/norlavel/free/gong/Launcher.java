package com.norlavel.free.gong;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, under Robolectric, with the web stand-in as its servers: the launcher
 * intent opens SplashActivity, which opens the main screen; prints its title and rows, and with
 * -Dquery=... submits that query in the toolbar's SearchView and prints the new rows.
 * Not a test: mvn test -Dtest=Launcher [-Dquery=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        TestWeb.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.norlavel.free.gong", SplashActivity.class.getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        TestWeb.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return splash.isFinishing();
        });
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.listview_result);
        print(main, list);
        String query = System.getProperty("query");
        if (query != null) {
            Toolbar toolbar = main.findViewById(R.id.toolbar);
            SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
            search.setQuery(query, true);
            System.out.println("search: " + query);
            print(main, list);
        }
    }

    private void print(MainActivity main, ListView list) throws InterruptedException {
        TestWeb.waitFor(() -> list.getAdapter() != null);
        System.out.println("== " + main.getTitle() + " ==");
        GenreListviewAdapter rows = (GenreListviewAdapter) list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println(rows.getTitle(i) + "  <" + rows.getUrl(i) + ">");
        }
    }
}
