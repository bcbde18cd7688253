/*
 * Checks, under Robolectric, that PlayerActivity started with url and title extras shows the
 * title, plays that url through its mediaPlayer field, and switches between playing and paused on
 * each click of the playPause button, relabelling it each time. Once the activity is destroyed,
 * its player must be in the END state. The checks read the player's data source and state through
 * its Robolectric shadow.
 */
package com.norlavel.free.gong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void playsUrlTogglesAndReleasesOnClose() throws Exception {
        TestWeb.start();
        String url = "http://freemusicarchive.org/files/dust-engine-stone-heart.wav";
        // Registering the URL with ShadowMediaPlayer gives it a 500 ms duration and no preparation
        // delay. The shadow player can then take this data source without fetching anything.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(500, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("url", url).putExtra("title", "Dust Engine - Stone Heart");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity player = controller.get();
        // Idling the main looper runs whatever setup posted to the main thread, so the playback
        // state is settled before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Dust Engine - Stone Heart", ((TextView) player.findViewById(R.id.title)).getText());
        assertEquals(DataSource.toDataSource(url), shadowOf(player.mediaPlayer).getDataSource());
        assertTrue(player.mediaPlayer.isPlaying());
        Button button = player.findViewById(R.id.playPause);
        assertEquals("Pause", button.getText());
        button.performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals("Play", button.getText());
        button.performClick();
        assertTrue(player.mediaPlayer.isPlaying());

        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mediaPlayer).getState());
    }
}
