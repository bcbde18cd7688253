/*
 * Each setter writes through apply, so the new value is visible to the next read in this process
 * at once, while the disk write happens later. Utils keeps no state of its own, so callers create
 * a new instance wherever they need one.
 */
package com.norlavel.free.gong;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The remote settings, kept in the default SharedPreferences under the settings' own key names.
 * Every flag reads false and every text "" until SplashActivity has stored it.
 */
public class Utils {

    /**
     * Every accessor goes through here, so all settings share the default preferences file, the
     * same file MainActivity reads RATED from.
     */
    private SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The overload is chosen by the value's static type; the value must not be null, because
     * passing it to putBoolean unboxes it.
     */
    private void put(Context context, String key, Boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Each getter must use the same key string as its setter; for example, setIsCloudOnly writes
     * "cloudonly", which getisCloudOnly reads.
     */
    public void setCloudId(Context context, String value) { put(context, "cloudid", value); }

    public String getCloudID(Context context) { return prefs(context).getString("cloudid", ""); }

    public void setIsCloudOnly(Context context, Boolean value) { put(context, "cloudonly", value); }

    public Boolean getisCloudOnly(Context context) { return prefs(context).getBoolean("cloudonly", false); }

    public void setisCloudEnabled(Context context, Boolean value) { put(context, "enablecloud", value); }

    public Boolean getIsCloudEnabled(Context context) { return prefs(context).getBoolean("enablecloud", false); }

    public void setForceDisable(Context context, Boolean value) { put(context, "forcedisablecloud", value); }

    public void setIsShowRateDialog(Context context, Boolean value) { put(context, "regular_rate", value); }

    /**
     * regular_rate controls the start-up prompt through Rating.RateMe; onBackPressed reads it but
     * asks regardless.
     */
    public Boolean getIsShowRateDialog(Context context) { return prefs(context).getBoolean("regular_rate", false); }

    public void setRateOnDownload(Context context, Boolean value) { put(context, "rate_on_download", value); }

    public void setRateOnSearch(Context context, Boolean value) { put(context, "rate_on_search", value); }

    /**
     * When true, searchOnAction shows the rating dialog in place of the search until the app is
     * rated.
     */
    public Boolean getRateOnSearch(Context context) { return prefs(context).getBoolean("rate_on_search", false); }

    public void setHasPromotion(Context context, Boolean value) { put(context, "haspromotion", value); }

    /**
     * When true, InitAnything shows the promotion in place of the start-up rating prompt.
     */
    public Boolean getHasPromotion(Context context) { return prefs(context).getBoolean("haspromotion", false); }

    public void setPromoURL(Context context, String value) { put(context, "promotion_url", value); }

    public String getPromoURL(Context context) { return prefs(context).getString("promotion_url", ""); }

    public void setPromoTitle(Context context, String value) { put(context, "promotion_title", value); }

    public String getPromoTitle(Context context) { return prefs(context).getString("promotion_title", ""); }

    public void setPromoMessage(Context context, String value) { put(context, "promotion_message", value); }

    public String getPromoMessage(Context context) { return prefs(context).getString("promotion_message", ""); }

    public void setPromoYes(Context context, String value) { put(context, "promotion_yes", value); }

    public String getPromoYes(Context context) { return prefs(context).getString("promotion_yes", ""); }

    public void setPromoNo(Context context, String value) { put(context, "promotion_no", value); }

    public String getPromoNo(Context context) { return prefs(context).getString("promotion_no", ""); }

    public void setEnableAdmob(Context context, Boolean value) { put(context, "enable_admob", value); }

    /**
     * The tests turn this on to get interstitials loaded and the genre banner shown.
     */
    public Boolean getEnableAdmob(Context context) { return prefs(context).getBoolean("enable_admob", false); }
}
