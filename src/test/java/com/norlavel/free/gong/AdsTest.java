/*
 * Checks the ad helper under Robolectric on a FirstPageActivity. It covers three things: the first
 * page shows its text, no interstitial is created while the ads flag is off, and with the flag on,
 * showing a loaded interstitial uses it up and leaves a new loaded one in its place.
 */
package com.norlavel.free.gong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    FirstPageActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        // The interstitial lives in a static field, so it is cleared before each test to keep one
        // test's ad out of the next.
        Ads.mInterstitialAd = null;
    }

    @Test
    public void firstPageShowsItsLayout() {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("Gong", ((android.widget.TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void noInterstitialWhenAdmobDisabled() {
        Ads.LoadInterstitial(activity);
        Ads.showInterstitial(activity);
        assertNull(Ads.mInterstitialAd);
    }

    @Test
    public void showUsesLoadedInterstitialAndLoadsNext() {
        new Utils().setEnableAdmob(activity, true);
        Ads.LoadInterstitial(activity);
        InterstitialAd first = Ads.mInterstitialAd;
        assertTrue(first.isLoaded());
        Ads.showInterstitial(activity);
        // After showing, the first ad no longer reports loaded, and the field now holds a
        // different object that is loaded.
        assertFalse(first.isLoaded());
        assertNotSame(first, Ads.mInterstitialAd);
        assertTrue(Ads.mInterstitialAd.isLoaded());
    }
}
