/*
 * Shows a splash screen, checks for a network, and if one is present downloads a JSON settings
 * document on a background task. The task picks one cloud id at random from the document's list
 * and hands it, along with each other setting, to a Utils setter. One second after the task ends,
 * MainActivity opens. onCreate calls checkConnection, which either starts getSettings or, when
 * offline, shows a toast and closes this activity after five seconds without opening MainActivity.
 * A failed download stores nothing and a parse error stops storing at the failing key, but either
 * way onPostExecute still opens MainActivity.
 */
package com.norlavel.free.gong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Background task whose doInBackground fetches and applies the settings; its onPostExecute
     * then runs on the main thread and schedules the move to MainActivity.
     */
    public class getSettings extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void result) {
            // The Handler is created on the main thread here, so the Runnable also runs there,
            // 1000 ms after the task finishes, whatever the fetch outcome was.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    // Ends the splash activity once MainActivity has been started.
                    finish();
                }
            }, 1000);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Stays null if any step below throws, such as a connect or read timeout or a failure
            // reading the body.
            String result = null;
            try {
                OkHttpClient client = new OkHttpClient();
                // Both limits are 120 seconds, so a stalled server can hold the splash screen for
                // minutes before MainActivity opens.
                client.setConnectTimeout(120, TimeUnit.SECONDS);
                client.setReadTimeout(120, TimeUnit.SECONDS);
                com.squareup.okhttp.Response response;
                Request request = new Request.Builder().url("https://203.0.113.10/com.norlavel.free.gong/settings.json").build();
                response = client.newCall(request).execute();
                // OkHttp's execute does not throw on a non-success HTTP status, so an error page's
                // body is also read here and goes on to JSON parsing.
                result = response.body().string();
            } catch (Throwable t) {
            }
            // Skips parsing when the request failed, leaving every setting untouched.
            if (result != null) {
                try {
                    // The settings are a single JSONObject
                    JSONObject obj = new JSONObject(result);

                    // getJSONArray throws JSONException if the key is missing or is not an array,
                    // which skips every setting below.
                    JSONArray cloudid = obj.getJSONArray("cloudid");
                    String[] cloudids = new String[cloudid.length()];
                    for (int h = 0; h < cloudid.length(); h++) {
                        cloudids[h] = cloudid.getString(h);
                        Log.d("SERVER_JSON", "cloudid: " + cloudids[h]);
                    }
                    //randomly choose cloudid
                    int min = 0;
                    int max = cloudids.length;
                    Random r = new Random();
                    // nextInt(max - min) returns 0 to length-1, so adding min (0) gives a valid
                    // index; with three ids, nextInt(3) yields 0, 1 or 2, each equally likely.
                    String cloudid_result = cloudids[r.nextInt(max - min) + min];

                    // Each setting uses a fresh Utils instance and the application context rather
                    // than the activity, so the context given does not depend on this activity's
                    // lifetime.
                    new Utils().setCloudId(getApplicationContext(), cloudid_result);
                    Log.d("SERVER_JSON", "FINAL_cloudid: " + cloudid_result);
                    //cloud
                    Boolean isCloudOnly = obj.getBoolean("cloudonly");
                    // Keys are read in this fixed order; getBoolean throws JSONException on a
                    // missing or non-boolean value, so settings already passed to Utils stay
                    // applied while all later ones are skipped.
                    new Utils().setIsCloudOnly(getApplicationContext(), isCloudOnly);
                    Log.d("SERVER_JSON", "isCloudOnly: " + String.valueOf(isCloudOnly));

                    //enable cloud
                    Boolean isCloudEnabled = obj.getBoolean("enablecloud");
                    new Utils().setisCloudEnabled(getApplicationContext(), isCloudEnabled);
                    Log.d("SERVER_JSON", "isCloudEnabled: " + String.valueOf(isCloudEnabled));

                    //disable cloud
                    Boolean forceDisableCloud = obj.getBoolean("forcedisablecloud");
                    new Utils().setForceDisable(getApplicationContext(), forceDisableCloud);
                    Log.d("SERVER_JSON", "isforceDisableCloud: " + String.valueOf(forceDisableCloud));

                    //regular rate
                    Boolean isShowRateDialog = obj.getBoolean("regular_rate");
                    new Utils().setIsShowRateDialog(getApplicationContext(), isShowRateDialog);
                    Log.d("SERVER_JSON", "regular_rate: " + String.valueOf(isShowRateDialog));

                    //rate on download
                    Boolean isShowRateOnDownload = obj.getBoolean("rate_on_download");
                    new Utils().setRateOnDownload(getApplicationContext(), isShowRateOnDownload);
                    Log.d("SERVER_JSON", "isShowRateOnDownload: " + String.valueOf(isShowRateOnDownload));

                    //rate on search
                    Boolean isShowRateOnSearch = obj.getBoolean("rate_on_search");
                    new Utils().setRateOnSearch(getApplicationContext(), isShowRateOnSearch);
                    Log.d("SERVER_JSON", "isShowRateOnSearch: " + String.valueOf(isShowRateOnSearch));


                    //has promotion
                    Boolean hasPromotion = obj.getBoolean("haspromotion");
                    new Utils().setHasPromotion(getApplicationContext(), hasPromotion);
                    Log.d("SERVER_JSON", "hasPromotionBoolean: " + String.valueOf(hasPromotion));

                    //promotion URL
                    String promotionURL = obj.getString("promotion_url");
                    // The promotion URL, title, message and button texts are read with getString,
                    // which throws JSONException if the key is absent.
                    new Utils().setPromoURL(getApplicationContext(), promotionURL);
                    Log.d("SERVER_JSON", "PromotionURL: " + String.valueOf(promotionURL));

                    //promotion Title
                    String promotionTitle = obj.getString("promotion_title");
                    new Utils().setPromoTitle(getApplicationContext(), promotionTitle);
                    Log.d("SERVER_JSON", "PromotionTitle: " + String.valueOf(promotionTitle));

                    //promotion message
                    String promotionMessage = obj.getString("promotion_message");
                    new Utils().setPromoMessage(getApplicationContext(), promotionMessage);
                    Log.d("SERVER_JSON", "PromotionMessage: " + String.valueOf(promotionMessage));

                    //promotion yes
                    String promotionYes = obj.getString("promotion_yes");
                    new Utils().setPromoYes(getApplicationContext(), promotionYes);
                    Log.d("SERVER_JSON", "PromotionYes: " + String.valueOf(promotionYes));

                    //promotion no
                    String promotionNo = obj.getString("promotion_no");
                    new Utils().setPromoNo(getApplicationContext(), promotionNo);
                    Log.d("SERVER_JSON", "PromotionNo: " + String.valueOf(promotionNo));

                    //enable admob
                    Boolean isEnableAdmob = obj.getBoolean("enable_admob");
                    new Utils().setEnableAdmob(getApplicationContext(), isEnableAdmob);
                    Log.d("SERVER_JSON", "isEnableAdmob: " + String.valueOf(isEnableAdmob));

                } catch (JSONException e) {
                    // The error is only printed; doInBackground still returns null, so
                    // onPostExecute proceeds to MainActivity.
                    e.printStackTrace();
                }
            }
            return null;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_activity);
        // Decides on this launch alone whether settings are fetched or the app closes.
        checkConnection();
    }


    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which the check
        // below treats as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    public void checkConnection() {
        if (isOnline()) {
            // execute runs doInBackground off the main thread, so the network call does not block
            // the UI.
            new getSettings().execute();
        } else {
            Toast.makeText(getApplicationContext(), "You are not connected to Internet\nApp will Close.\nPlease Restart", Toast.LENGTH_LONG).show();
            //delay the finish so the toast can be seen
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    finish();
                }
            };
            // The 5000 ms delay lets the long toast be read before finish closes the activity;
            // MainActivity is never started on this path.
            handler.postDelayed(r, 5000);
        }
    }
}
