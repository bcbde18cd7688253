/*
 * Shows the passed title and cover, then streams the passed url with MediaPlayer. Preparation runs
 * asynchronously; when it is ready, playback starts and the button switches to pause. After that
 * the button toggles between pause and start, and onDestroy releases the player.
 */
package com.norlavel.free.gong;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Plays the extra "url" with the extra "title" and, when given, the "cover" image.
 */
public class PlayerActivity extends AppCompatActivity {

    MediaPlayer mediaPlayer;
    Button playPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.title)).setText(extras.getString("title"));
        // Glide loads the cover off the main thread; if the load fails, it shows the default album
        // art.
        Glide.with(this)
                .load(extras.getString("cover"))
                .error(R.drawable.default_album_art)
                .into((ImageView) findViewById(R.id.cover));

        playPause = (Button) findViewById(R.id.playPause);
        // The listener is set before mediaPlayer is created, but clicks are delivered only after
        // onCreate returns, by which time the field is set.
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPause.setText(R.string.play);
                } else {
                    mediaPlayer.start();
                    playPause.setText(R.string.pause);
                }
            }
        });

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                playPause.setText(R.string.pause);
            }
        });
        try {
            mediaPlayer.setDataSource(extras.getString("url"));
            // prepareAsync returns at once and onPrepared starts playback later; if setDataSource
            // throws, the error is logged and the player never starts.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("PLAYER", "Cannot play " + extras.getString("url"), e);
        }
    }

    @Override
    protected void onDestroy() {
        // Release frees the decoder and the network stream that the player holds.
        mediaPlayer.release();
        super.onDestroy();
    }
}
