/*
 * Drives SplashActivity under Robolectric in three cases. With no active network, it shows a toast
 * and finishes after five seconds. When online, it requests the settings file over HTTPS through
 * TestWeb, stores the values that Utils reads back, and starts MainActivity. When the settings
 * body is cut short, nothing is stored but MainActivity still starts.
 */
package com.norlavel.free.gong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestWeb.start();
    }

    /**
     * Builds the splash screen, then advances the main looper's clock in 200 ms steps until the
     * activity finishes; TestWeb.waitFor gives up after 10 s of real time. Before returning, it
     * checks that the next started activity is MainActivity.
     */
    private SplashActivity openAndWait() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestWeb.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return splash.isFinishing();
        });
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        return splash;
    }

    @Test
    public void offlineShowsToastAndClosesAfterFiveSeconds() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are not connected to Internet"));
        // The 4900 ms and 100 ms steps bracket the close: the screen is still open just before
        // five seconds of looper time and finishing once the full 5000 ms have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onlineStoresSettingsThenOpensMainScreen() throws Exception {
        openAndWait();
        assertTrue(TestWeb.asked.contains("https://203.0.113.10/com.norlavel.free.gong/settings.json"));
        Utils utils = new Utils();
        assertTrue(Arrays.asList("gong-client-1", "gong-client-2").contains(utils.getCloudID(context)));
        assertTrue(utils.getEnableAdmob(context));
        assertFalse(utils.getHasPromotion(context));
        assertEquals("New from Gong", utils.getPromoTitle(context));
        assertEquals("No thanks", utils.getPromoNo(context));
    }

    @Test
    public void badSettingsStoreNothingAndMainScreenStillOpens() throws Exception {
        // This queued body answers the first request instead of WebStandIn. It is JSON cut off
        // mid-object, so reading the settings fails.
        TestWeb.scripted.add("{\"cloudid\": [\"x\"], \"cloudonly\": ");
        openAndWait();
        assertEquals("", new Utils().getCloudID(context));
        assertFalse(new Utils().getEnableAdmob(context));
    }
}
