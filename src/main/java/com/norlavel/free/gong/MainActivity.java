/*
 * Hosts the main track list. On creation it asks for storage permission, shows either the
 * promotion or the start-up rating prompt, loads the cloud flags into fields, wires the toolbar,
 * drawer and navigation view, and fills the list with a search for a fixed keyword. Searches run
 * through FetchDatabase. A row tap takes the URL and title from that fetcher's adapter and passes
 * them to play, which opens PlayerActivity and records the file name and URL in fields that
 * DownloadNoProgress reads. The rating dialogs share the RATED preference: once it holds 1,
 * showRate, toolbar searches and back presses stop asking.
 */
package com.norlavel.free.gong;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * onCreate registers this activity as the navigation view's item listener, so drawer item taps
 * arrive in onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Rating Stuff
     */
    private static final String RATED = "rated_already";
    /**
     * These four texts fill both rating dialogs, the one in showRate and the one in onBackPressed.
     */
    private static final String DESCRIPTION = "Love this app? How about giving it 5 Stars? Thanks for your support!";
    private static final String RATE_NOW = "Rate now";
    private static final String TEXT_LATER = "Later";
    private static final String TITLE = "Rate this app";

    /**
     * Each search sets a new adapter on this list and a new item click listener tied to that
     * search's fetcher.
     */
    ListView listview;
    /**
     * Obtained in InitAnything; DownloadNoProgress enqueues its request here.
     */
    DownloadManager downloadManager;
    /**
     * Both initial true values are replaced in onCreate by the stored settings, which read false
     * when nothing is stored.
     */
    Boolean enableCloud = true;

    Boolean cloudOnly = true;
    private SearchView searchView;


    /**
     * Built in InitAnything as a horizontal bar from 0 to 100, cancelable, with a HIDE button that
     * only dismisses it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * play sets these: fileName is the tapped title plus ".mp3" and fileURL is the tapped URL;
     * DownloadNoProgress resolves fileURL and saves under fileName.
     */
    public String fileName = "";
    public String fileURL = "";
    public Boolean toDownloadWithProgress = false;

    /**
     * Field initializer, so it is read once when the activity object is constructed, before
     * onCreate.
     */
    File rootDir = Environment.getExternalStorageDirectory();

    // A long value used to identify the download request, created when
    // a request is submitted. You can use this ID to check the status
    // of the request later (i.e., to check whether the request was successful)
    private long refid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // InitAnything needs only the activity and system services, so it can run before the
        // toolbar and list are wired.
        InitAnything();


        // A new Utils per call costs nothing, because Utils keeps no fields and reads the default
        // SharedPreferences on every call.
        enableCloud = new Utils().getIsCloudEnabled(getApplicationContext());
        cloudOnly = new Utils().getisCloudOnly(getApplicationContext());
        //UI and Items Handler
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With the toolbar set as the action bar, onCreateOptionsMenu can place the search view in
        // it.
        setSupportActionBar(toolbar);


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer; syncState then makes the
        // icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // The list sits inside the included content layout, so it is found through that view.
        listview = (ListView) findViewById(R.id.contentmain).findViewById(R.id.listview_result);
        String keywordSearch = "Free Royalty Music";
        // The start-up search always runs and makes no rating check, unlike searchOnAction.
        searchOnstart(keywordSearch);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        item.getItemId();

        // Every item, whatever its id, ends up here: the drawer closes from the start edge and
        // true marks the tap as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Runs a toolbar search unless the rating prompt is due. With rate_on_search on and RATED not
     * 1, it shows showRate instead, and the list keeps its previous rows with no request made. For
     * example, flag on and RATED 0 gives the dialog, while flag on and RATED 1 runs the search.
     */
    public void searchOnAction(String query) {
        //check if show rating
        Boolean ShowRateDialog = new Utils().getRateOnSearch(getApplicationContext());
        int status = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(RATED, 0);
        if (ShowRateDialog == true && status != 1) {
            showRate();
        } else {
            final FetchDatabase fetcher = new FetchDatabase();
            // Clearing the adapter first lets callers treat a non-null adapter as the sign that
            // new results have arrived, which the tests rely on.
            listview.setAdapter(null);
            // Both trailing flags are false here: this is not the start-up search and not the
            // cloud source.
            fetcher.run(this, listview, query, false, false);
            // Each search installs a listener that captures its own fetcher, so a tap reads the
            // rows of the latest search.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The position indexes the fetcher's adapter directly, which matches the
                    // visible rows while the list shows that adapter.
                    String url = fetcher.getAdapter().getUrl(position);
                    String title = fetcher.getAdapter().getTitle(position);
                    // Rows from toolbar searches always pass this fixed cover URL to the player.
                    String cover = "http://203.0.113.20/tuneload/cover_default.jpg";
                    play(url, title, cover);
                }
            });
        }
    }


    /**
     * Same as the search branch of searchOnAction, but with the start-up flag true and no rating
     * check.
     */
    public void searchOnstart(String query) {
        final FetchDatabase fetcher = new FetchDatabase();
        listview.setAdapter(null);
        fetcher.run(this, listview, query, true, false);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String url = fetcher.getAdapter().getUrl(position);
                String title = fetcher.getAdapter().getTitle(position);
                String cover = "http://203.0.113.20/tuneload/cover_default.jpg";
                play(url, title, cover);
            }
        });
    }

    /**
     * Prepares the dialogs and services used later. The promotion and the start-up rating prompt
     * exclude each other: with haspromotion set, Rating.RateMe is not called even when
     * regular_rate is on.
     */
    public void InitAnything() {

        // The result is not used; on API 23 and above without the grant, this only starts the
        // system request.
        haveStoragePermission();
        if(new Utils().getHasPromotion(this)){
            Promotions.showPromotion(this);
        } else {
            Rating.RateMe(this);
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Downloading mp3... Downloaded File Goes To 'Tuneload' Folder");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);

        mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "HIDE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);

        // Used later only by DownloadNoProgress.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Besides starting PlayerActivity, this records the download name and source. For example, the
     * title "Ann - Song" becomes fileName "Ann - Song.mp3".
     */
    public void play(String url, String title, String cover) {
        Intent playNow = new Intent(getApplicationContext(), PlayerActivity.class);
        playNow.putExtra("url", url);
        playNow.putExtra("title", title);
        playNow.putExtra("cover", cover);
        fileName = title + ".mp3";
        fileURL = url;
        startActivity(playNow);
    }

    /**
     * Returns true when writing to external storage is allowed right now. Below API 23 the
     * install-time grant is enough. From 23 on it checks at runtime; when the grant is missing it
     * asks with request code 1 and returns false at once, before the user answers.
     */
    public boolean haveStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission error", "You have permission");
                return true;
            } else {

                Log.e("Permission error", "You have asked for permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //you dont need to worry about these stuff below api level 23
            Log.e("Permission error", "You already have the permission");
            return true;
        }
    }

    /**
     * Back Press
     * <p>
     * Handles the onBackPressed Dialog
     * with CUSTOM Theme
     */
    @Override
    public void onBackPressed() {
        // Until RATED is 1, back opens a rating dialog instead of leaving. Later runs the normal
        // back action; Rate now opens the store and records the rating but keeps the screen open.
        // ShowRateDialog is read but decides nothing here, and an exception inside leaves the
        // press with no effect.
        try {
            int status = PreferenceManager.getDefaultSharedPreferences(this).getInt(RATED, 0);
            Boolean ShowRateDialog = new Utils().getIsShowRateDialog(this);
            if (status != 1) {
                // The ContextThemeWrapper applies the custom alert style without changing the
                // activity's own theme.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
                builder.setTitle(TITLE);
                builder.setMessage(DESCRIPTION);
                builder.setPositiveButton(RATE_NOW, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The market: scheme opens the store app; when nothing handles it,
                            // ActivityNotFoundException sends the same package id to the store's
                            // web page instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.package_id))));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getString(R.string.package_id))));
                        }
                        // commit writes synchronously, so the stored 1 is in place before the next
                        // back press or search checks it.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                        editor.putInt(RATED, 1);
                        editor.commit();
                    }
                });

                builder.setNegativeButton(TEXT_LATER, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // MainActivity.super reaches the activity's own back handling from inside
                        // the listener, which finishes the screen as backPressAsksUntilRated
                        // expects.
                        MainActivity.super.onBackPressed();
                    }
                });
                // Not cancelable, so back or a tap outside cannot dismiss it; only one of its two
                // buttons closes it.
                builder.setCancelable(false);
                builder.show();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Shows the same rating dialog as onBackPressed, except that Later only closes it.
     * Rating.RateMe calls it at start and searchOnAction calls it before a search; once RATED is 1
     * it shows nothing.
     */
    public void showRate() {
        try {
            //Getting the rate status
            int status = PreferenceManager.getDefaultSharedPreferences(this).getInt(RATED, 0);
            //status 0 means the user didnt rated already
            if (status != 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
                builder.setTitle(TITLE);
                builder.setMessage(DESCRIPTION);
                builder.setPositiveButton(RATE_NOW, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.package_id))));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getString(R.string.package_id))));
                        }
                        //Set the rated status to 1 means the user have rated!
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putInt(RATED, 1);
                        editor.commit();
                    }
                });
                builder.setNegativeButton(TEXT_LATER, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
                // Not cancelable, so the user must pick one of the two buttons.
                builder.setCancelable(false);
                builder.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.search);
        // The search view exists only after the menu is inflated, so the query listener is
        // attached here and not in onCreate.
        searchView = (SearchView) menuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchOnAction(query);
                // Returning false after starting the fetch lets the SearchView also run its
                // default submit handling.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never searches; only a submit does.
                return false;
            }
        });
        return true;
    }

    /**
     * Resolves fileURL with one request that does not follow redirects, then gives the target from
     * the Location header to DownloadManager, which saves it in the public Downloads folder under
     * fileName. It reads the activity's fields when it runs, so it uses the last track that play
     * recorded.
     */
    class DownloadNoProgress extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            String resulturl = "";
            try {
                HttpURLConnection con =
                        (HttpURLConnection) new URL(fileURL).openConnection();
                // With redirects off, the Location header holds the target instead of the
                // connection following it; if the request throws, resulturl stays empty.
                con.setInstanceFollowRedirects(false);
                resulturl = con.getHeaderField("Location");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resulturl;
        }

        @Override
        protected void onPostExecute(String newurl) {
            Uri uri = Uri.parse(newurl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // A notification shows during the download and stays after it completes; Wi-Fi or
            // mobile data is allowed, but roaming is not.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle(fileName);
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            // enqueue returns the id of this request, which is kept in refid.
            refid = downloadManager.enqueue(request);
            Toast.makeText(MainActivity.this, "Downloading", Toast.LENGTH_SHORT).show();

            BroadcastReceiver onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Toast.makeText(MainActivity.this, "Download Finished", Toast.LENGTH_SHORT).show();
                }
            };
            // Each run registers a new receiver, which toasts on every download-complete broadcast
            // without checking refid.
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }
}
