/*
 * Runs MainActivity under Robolectric with TestWeb answering its requests, and checks the start-up
 * flow, searches, row taps and each rating path. Each test writes the preferences it needs before
 * open, because InitAnything reads them during creation. rated() stores 1 under RATED, just as the
 * dialog does. The dialog helpers find the most recent AlertDialog, press its buttons and idle the
 * main looper so the click handlers run.
 */
package com.norlavel.free.gong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application context uses the same default preferences as the activity, so settings
     * written here reach it.
     */
    Context context = RuntimeEnvironment.getApplication();
    MainActivity main;
    ListView list;

    @Before
    public void setUp() throws Exception {
        TestWeb.start();
    }

    private void open() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.listview_result);
        // Waits until the adapter is set and each row has a child view, so the rows can be read as
        // views.
        TestWeb.waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
    }

    private void search(String query) throws InterruptedException {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(query, true);
        // Waits only for an adapter; in the rate-on-search case the start-up adapter is still in
        // place, so this returns at once.
        TestWeb.waitFor(() -> list.getAdapter() != null);
    }

    /** The last shown AlertDialog (FetchDatabase also shows a ProgressDialog). */
    private AlertDialog dialog() {
        AlertDialog found = null;
        // found is overwritten on every match, so the last AlertDialog shown wins, and other
        // dialog types are skipped.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog) found = (AlertDialog) shown;
        }
        return found;
    }

    private String title() {
        // Reads the appcompat title view, which holds the text passed to setTitle.
        return ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        // Idling runs the work posted by the click, such as dismissing the dialog or starting an
        // activity, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void rated() {
        // commit writes at once, matching the dialog's own write of 1.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("rated_already", 1).commit();
    }

    @Test
    public void mainScreenListsDefaultSearchWithRows() throws Exception {
        open();
        // The permission request from InitAnything happens in every open; no dialog appears
        // because every flag reads false.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(dialog());
        // The default start-up search gives four rows, and the first row's image ends up as the
        // default album art.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Lena Varo - Free Morning", ((TextView) list.getChildAt(0).findViewById(R.id.textTitle)).getText());
        TestWeb.waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.imageView)).getDrawable() != null);
        ImageView image = list.getChildAt(0).findViewById(R.id.imageView);
        assertEquals(R.drawable.default_album_art, shadowOf(image.getDrawable()).getCreatedFromResId());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Selecting any item closes the drawer; the close animates, so the wait loop advances the
        // clock and the scroller until it finishes.
        main.onNavigationItemSelected(((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(0));
        TestWeb.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            drawer.computeScroll(); // runs the closing slide, as drawing would
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    @Test
    public void searchListsMatchesAndRowPlays() throws Exception {
        open();
        search("rock");
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Dust Engine - Stone Heart", play.getStringExtra("title"));
        assertEquals("http://freemusicarchive.org/files/dust-engine-stone-heart.wav", play.getStringExtra("url"));
        // The fixed cover URL that searchOnAction always passes.
        assertEquals("http://203.0.113.20/tuneload/cover_default.jpg", play.getStringExtra("cover"));
    }

    @Test
    public void searchWithRateOnSearchShowsRateDialogInstead() throws Exception {
        new Utils().setRateOnSearch(context, true);
        open();
        // Clearing the request log lets the test prove that the search made no request.
        TestWeb.asked.clear();
        search("rock");
        assertEquals("Rate this app", title());
        // The dialog took the search's place: the list still holds the four start-up rows.
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(TestWeb.asked.isEmpty());
    }

    @Test
    public void promotionAtStartOpensItsUrl() throws Exception {
        Utils utils = new Utils();
        utils.setHasPromotion(context, true);
        // Both flags are on to show that the promotion wins over the start-up rating prompt.
        utils.setIsShowRateDialog(context, true);
        utils.setPromoTitle(context, "Promo");
        utils.setPromoYes(context, "Yes");
        utils.setPromoURL(context, "http://example.org/promo");
        open();
        assertEquals("Promo", title());
        assertEquals("Yes", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://example.org/promo", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void regularRateAtStartOnlyWhenNotRated() throws Exception {
        new Utils().setIsShowRateDialog(context, true);
        open();
        assertEquals("Rate this app", title());
        // Resetting the dialog record means the second open is judged on its own.
        ShadowDialog.reset();
        rated();
        open();
        // With RATED at 1, RateMe still calls showRate, but showRate shows nothing.
        assertNull(dialog());
    }

    @Test
    public void rateNowRecordsRatedAndOpensStore() throws Exception {
        open();
        main.showRate();
        click(DialogInterface.BUTTON_POSITIVE);
        // The store-app link was started, so the web fallback did not run.
        assertEquals("market://details?id=com.norlavel.free.gong", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("rated_already", 0));
    }

    @Test
    public void backPressAsksUntilRated() throws Exception {
        open();
        main.onBackPressed();
        // Back alone does not finish while the dialog is up; Later then runs the normal back
        // action, and the activity finishes.
        assertFalse(main.isFinishing());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());

        rated();
        ShadowDialog.reset();
        open();
        main.onBackPressed();
        // Once the app is rated, back finishes at once with no dialog.
        assertTrue(main.isFinishing());
        assertNull(dialog());
    }
}
