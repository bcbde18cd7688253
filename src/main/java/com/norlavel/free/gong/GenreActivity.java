/*
 * Shows the tracks of one genre. onCreate reads the genre_title and genre_url extras from its
 * intent, sets up the toolbar with an up button, starts scraping genre_url into the list, and
 * loads a banner ad only when the Utils admob flag is on. Tapping a row opens PlayerActivity with
 * that row's URL and title.
 */
package com.norlavel.free.gong;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class GenreActivity extends AppCompatActivity{

    /**
     * Set by play to the chosen track's title plus .mp3, and to its URL.
     */
    public String fileName = "";
    public String fileURL = "";
    ListView listview;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        View view = findViewById(R.id.content_genre);
        listview = (ListView) view.findViewById(R.id.listview_result);



        Bundle extras = getIntent().getExtras();
        // The intent must carry extras; getExtras returns null when it has none.
        String value = extras.getString("genre_title");
        setTitle("Genre: " + value);

        searchOnAction(getIntent().getExtras().getString("genre_url"));

        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        if (new Utils().getEnableAdmob(this)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

        } else {
            mAdView.setVisibility(View.GONE);
        }

    }

    public void searchOnAction(String genre_url) {

        // A new fetcher for each search; the click listener captures this instance, so taps
        // resolve against its adapter.
        final FetchDatabase fetcher = new FetchDatabase();

        // Clears the old rows at once, since the new adapter is attached only when the background
        // fetch finishes.
        listview.setAdapter(null);

        fetcher.runFMAOnly(this, listview, genre_url);



        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Reads URL and title from the fetcher's current adapter at tap time, by row
                // position.
                play(fetcher.getAdapter().getUrl(position), fetcher.getAdapter().getTitle(position));
            }
        });

    }

    public void play(String result, String title) {

        Intent i = new Intent(getApplicationContext(), PlayerActivity.class);
        i.putExtra("url", result);
        i.putExtra("title", title);
        fileName = title + ".mp3";
        fileURL = result;
        startActivity(i);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


}
