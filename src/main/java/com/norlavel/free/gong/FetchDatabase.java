/*
 * Searches remote music sources on a background thread and hands the matches to a ListView through
 * a GenreListviewAdapter. Both entry points, run and runFMAOnly, store their arguments in shared
 * fields, build a modal progress dialog and start an AsyncTask. In each task, onPreExecute clears
 * arrayItems and shows the dialog, doInBackground fills arrayItems from the network, and
 * onPostExecute wraps the list in a new adapter, attaches it and dismisses the dialog. run uses
 * the JSON tracks API when cloudEnabled is true and the HTML quick-search page otherwise, while
 * runFMAOnly scrapes the page URL it is given. Callers read the result through getAdapter once the
 * task has finished.
 */
package com.norlavel.free.gong;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.ListView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches tracks on an AsyncTask into arrayItems, then builds a GenreListviewAdapter on the UI thread.
 * Every failure is swallowed, so the result is an empty or partial list, never an exception.
 */
public class FetchDatabase {

    /**
     * Shared result list: it is cleared before each fetch, appended to on the background thread,
     * then handed by reference to the new adapter.
     */
    ArrayList<DataItem> arrayItems = new ArrayList<DataItem>();
    /**
     * Null until a task's onPostExecute runs, and null again after Clearlist.
     */
    GenreListviewAdapter adapter;
    ListView listview;
    ProgressDialog dialog;
    Context context;
    String query;
    /**
     * When true, the cloud query asks for 15 results and uses "default" as every image URL instead
     * of reading artwork_url; otherwise it asks for 200.
     */
    Boolean onStart;
    /**
     * The client id is sent with the search request and also appended to each stream URL.
     */
    String cloudId = "";
    /**
     * In loadMusic, true selects the JSON API and false selects the HTML search page.
     */
    Boolean cloudEnabled;

    public GenreListviewAdapter getAdapter() {
        return adapter;
    }

    /**
     * Drops only the adapter reference; arrayItems and the adapter already set on the ListView
     * stay as they are.
     */
    public void Clearlist() {
        adapter = null;
    }


    /**
     * Call on the UI thread, since it creates a dialog and starts an AsyncTask; cloudId is read
     * before execute so the background work can use it.
     */
    public void run(Context context, ListView listview, String query, Boolean onStart, Boolean cloudEnabled) {

        this.listview = listview;
        this.context = context;
        this.query = query;
        this.onStart = onStart;
        this.cloudEnabled = cloudEnabled;

        dialog = new ProgressDialog(context);
        dialog.setMessage("Loading..");
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);

        cloudId = new Utils().getCloudID(context);

        new loadMusic().execute();
    }

    /**
     * Leaves onStart and cloudEnabled untouched, because loadFMAOnly reads only query, which here
     * is a full page URL rather than search words.
     */
    public void runFMAOnly(Context context, ListView listview, String query){

        this.listview = listview;
        this.context = context;
        this.query = query;

        dialog = new ProgressDialog(context);
        dialog.setMessage("Loading..");
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);

        new loadFMAOnly().execute();

    }

    public class loadFMAOnly extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            getDataFMA(query);

            return null;
        }

        /**
         * Fetches the page with 10-second connect and read timeouts. On any failure result stays
         * empty, split returns a single token, and the loop adds nothing.
         */
        void getDataFMA(String query){

            String result = "";

            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(10000, TimeUnit.MILLISECONDS);

                Request request = new Request.Builder()
                        .url(query)
                        .build();
                Response response = client.newCall(request).execute();
                result = response.body().string();
            } catch (Throwable e) {
            }

            if (result != "Failed") {

                String delims = "playtxt";
                // Each chunk after a "playtxt" marker is taken as one track entry; tokens[0] is
                // the text before the first marker, which is why x starts at 1.
                String tokens[] = result.split(delims);
                String artist = "";
                String track = "";
                String rawUrl = "";
                String downloadUrl = "";

                // A chunk lacking any expected tag makes indexOf return -1 and substring throw,
                // which ends the loop; entries already added are kept and later chunks are
                // skipped.
                try {
                    for (int x = 1; x < tokens.length; x++) {
                        rawUrl = tokens[x];
                        // Example: the chunk part <a href="/x">Band, A</a></span> is cut to <a
                        // href="/x">Band, A</a>, then to ">Band, A; stripping commas, quotes and >
                        // and trimming gives Band A.
                        artist = rawUrl.substring(rawUrl.indexOf("<a href=\""));
                        artist = artist.substring(0, artist.indexOf("</span>"));
                        artist = artist.substring(artist.indexOf("\">"));
                        artist = artist.substring(0, artist.indexOf("</a>")).replace(",", "").replace("\",\"", "").replace(",", "").replace("\"", "").replace(">", "").trim();

                        // Starts past the artist span, finds the ptxt-track span and keeps the
                        // link text inside it; the last replace removes the leading "> left by the
                        // substring.
                        track = rawUrl.substring(rawUrl.indexOf("</span>"));
                        track = track.substring(track.indexOf("<span class=\"ptxt-track\">"));
                        track = track.substring(0, track.indexOf("</span>"));
                        track = track.substring(track.indexOf("<a href="));
                        track = track.substring(track.indexOf("\">"));
                        track = track.substring(0, track.indexOf("</a>")).replace("\">", "").trim();

                        // Takes the first link after "playicn". For example, <a href="/t.mp3"
                        // class=... is cut before "class", and the prefix and quotes are stripped,
                        // leaving /t.mp3.
                        downloadUrl = rawUrl.substring(rawUrl.indexOf("playicn"));
                        downloadUrl = downloadUrl.substring(downloadUrl.indexOf("<a href=\""));
                        downloadUrl = downloadUrl.substring(0, downloadUrl.indexOf("class")).replace("<a href=\"", "").replace("\"", "").trim();

                        // The title joins artist and track as "artist - track", and the image URL
                        // is left empty.
                        arrayItems.add(new DataItem(artist + " - " + track, "", downloadUrl));

                        Log.i("FMA:", artist);
                    }
                } catch (Throwable e) {

                }
            }
        }

        /**
         * Runs on the UI thread, so the ListView is touched only here; the adapter holds
         * arrayItems itself, not a copy.
         */
        @Override
        protected void onPostExecute(Void result) {

            adapter = new GenreListviewAdapter(context, arrayItems);
            listview.setAdapter(adapter);

            dialog.dismiss();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Clearing before doInBackground drops the results of an earlier fetch made by this
            // same object.
            arrayItems.clear();
            dialog.show();
            super.onPreExecute();
        }

    }

    public class loadMusic extends AsyncTask<Void, Void, Void> {



        @Override
        protected Void doInBackground(Void... params) {
            // Each run fetches from one source only.
            if (cloudEnabled) {

                getDataSC(query);

            } else {

                getDataFMD(query);

            }

            return null;
        }


        /**
         * Sends the URI-encoded search words with the client id, asking for at most 15 results
         * when onStart is true and 200 otherwise.
         */
        void getDataSC(String query) {

            String result = "";


            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(10000, TimeUnit.MILLISECONDS);

                Request request = new Request.Builder()
                        .url("http://api.soundcloud.com/tracks.json?client_id=" + cloudId + "&q=" + Uri.encode(query) + (onStart ? "&limit=" + 15 : "&limit=" + 200))
                        .build();
                Response response = client.newCall(request).execute();
                result = response.body().string();
            } catch (Throwable e) {
            }

            // A body of 10 characters or fewer, including the empty string left by a failed call,
            // counts as no answer and is fetched once more; a longer body is parsed as a JSON
            // array.
            if (result.length() > 10) {
                try {
                    String title;
                    String imageUrl;
                    String streamUrl;

                    JSONArray array = new JSONArray(result);
                    // Every element needs title and stream_url, and also artwork_url unless
                    // onStart is set; a missing key throws JSONException, which stops the loop but
                    // keeps the items already added.
                    for (int x = 0; x < array.length(); x++) {
                        JSONObject json = array.getJSONObject(x);
                        title = json.getString("title");
                        streamUrl = json.getString("stream_url");
                        imageUrl = (onStart ? "default" : json.getString("artwork_url"));
                        // For example, a stream_url ending in /stream with client id abc becomes
                        // /stream?client_id=abc.
                        streamUrl += "?client_id=" + cloudId;

                        arrayItems.add(new DataItem(title, imageUrl, streamUrl));
                    }
                } catch (JSONException e) {
                }
            } else {
                try {

                    // Retry the request once when the first response is too short
                    final int TIMEOUT_MS = 10000;
                    OkHttpClient client = new OkHttpClient();
                    client.setConnectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    client.setReadTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);

                    Request request = new Request.Builder()
                            .url("http://api.soundcloud.com/tracks.json?client_id=" + cloudId + "&q=" + Uri.encode(query) + (onStart ? "&limit=" + 15 : "&limit=" + 200))
                            .build();
                    Response response = client.newCall(request).execute();
                    result = response.body().string();
                } catch (Throwable e) {
                }

                // The retried body is parsed without a length check, so an empty or non-array body
                // throws JSONException and the list stays empty.
                try {
                    String title;
                    String imageUrl;
                    String streamUrl;

                    JSONArray array = new JSONArray(result);
                    for (int x = 0; x < array.length(); x++) {
                        JSONObject json = array.getJSONObject(x);
                        title = json.getString("title");
                        streamUrl = json.getString("stream_url");
                        imageUrl = (onStart ? "default" : json.getString("artwork_url"));
                        streamUrl += "?client_id=" + cloudId;

                        arrayItems.add(new DataItem(title, imageUrl, streamUrl));
                    }
                } catch (JSONException e) {
                }
            }
        }

        /**
         * URLEncoder turns a space into +, whereas Uri.encode in getDataSC gives %20. The page is
         * then split and scraped the same way as in getDataFMA, but without logging.
         */
        void getDataFMD(String query) {

            // http://freemusicarchive.org/search/?quicksearch=

            String result = "";
            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(10000, TimeUnit.MILLISECONDS);

                Request request = new Request.Builder()
                        .url("http://freemusicarchive.org/search/?quicksearch=" + URLEncoder.encode(query, "UTF-8"))
                        .build();
                Response response = client.newCall(request).execute();
                result = response.body().string();
            } catch (Throwable e) {
            }

            if (result != "Failed") {

                String delims = "playtxt";
                String tokens[] = result.split(delims);
                String artist = "";
                String track = "";
                String rawUrl = "";
                String downloadUrl = "";

                try {
                    for (int x = 1; x < tokens.length; x++) {
                        rawUrl = tokens[x];
                        artist = rawUrl.substring(rawUrl.indexOf("<a href=\""));
                        artist = artist.substring(0, artist.indexOf("</span>"));
                        artist = artist.substring(artist.indexOf("\">"));
                        artist = artist.substring(0, artist.indexOf("</a>")).replace(",", "").replace("\",\"", "").replace(",", "").replace("\"", "").replace(">", "").trim();

                        track = rawUrl.substring(rawUrl.indexOf("</span>"));
                        track = track.substring(track.indexOf("<span class=\"ptxt-track\">"));
                        track = track.substring(0, track.indexOf("</span>"));
                        track = track.substring(track.indexOf("<a href="));
                        track = track.substring(track.indexOf("\">"));
                        track = track.substring(0, track.indexOf("</a>")).replace("\">", "").trim();

                        downloadUrl = rawUrl.substring(rawUrl.indexOf("playicn"));
                        downloadUrl = downloadUrl.substring(downloadUrl.indexOf("<a href=\""));
                        downloadUrl = downloadUrl.substring(0, downloadUrl.indexOf("class")).replace("<a href=\"", "").replace("\"", "").trim();

                        arrayItems.add(new DataItem(artist + " - " + track, "", downloadUrl));

                    }
                } catch (Throwable e) {

                }
            }
        }



        @Override
        protected void onPostExecute(Void result) {

            // Same UI-thread hand-off as in loadFMAOnly: a new adapter over the shared list, then
            // the dialog is closed.
            adapter = new GenreListviewAdapter(context, arrayItems);
            listview.setAdapter(adapter);

            dialog.dismiss();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            arrayItems.clear();
            dialog.show();
            super.onPreExecute();
        }
    }

}
