package com.norlavel.free.gong;

/**
 * Asks for a rating at start when the remote settings turn regular_rate on.
 */
public class Rating {

    public static void RateMe(MainActivity activity) {
        // showRate itself skips the dialog once the app is rated
        if (new Utils().getIsShowRateDialog(activity)) {
            activity.showRate();
        }
    }
}
