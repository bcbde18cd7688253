/*
 * Shows full-screen interstitial ads, but only when the Utils admob flag is on. LoadInterstitial
 * builds a new ad into the shared static field and requests it. showInterstitial shows that ad if
 * it has loaded and then requests a replacement. LoadInterstitial must run before
 * showInterstitial, because showInterstitial reads the static field.
 */
package com.norlavel.free.gong;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Ads {

    /**
     * Shared by every activity that calls these methods; each LoadInterstitial call replaces it
     * with a fresh instance.
     */
    public static InterstitialAd mInterstitialAd;

    // THIS STATEMENT LOAD THE ADS AS FULLSCREEN

    public static void LoadInterstitial(Activity activity){
        if(new Utils().getEnableAdmob(activity)){
            mInterstitialAd = new InterstitialAd(activity);
            mInterstitialAd.setAdUnitId(activity.getString(R.string.interstitialid));
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);


            // The listener only logs each ad event under the ADMOB tag; it neither reloads nor
            // shows anything.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.i("ADMOB", "On Loaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.i("ADMOB", "Failed to Load " + Integer.toString(errorCode));

                }

                @Override
                public void onAdOpened() {
                    Log.i("ADMOB", "Ad Opened");
                }

                @Override
                public void onAdLeftApplication() {
                    Log.i("ADMOB", "onAdLeftApplication");

                }

                @Override
                public void onAdClosed() {
                    Log.i("ADMOB", "Ad Closed");

                }
            });
        }
    }

    public static void showInterstitial(Activity activity) {
        if(new Utils().getEnableAdmob(activity)){
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.i("ADMOB", "The interstitial wasn't loaded yet.");
        }
        // A new ad is requested after every show attempt, loaded or not, since a shown
        // interstitial is not shown again.
        LoadInterstitial(activity);
        }
    }

}
