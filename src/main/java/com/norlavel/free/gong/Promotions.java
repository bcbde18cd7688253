/*
 * Builds the promotion dialog from the stored settings: Utils supplies the title, message and both
 * button labels. The positive button opens the stored URL with whatever app handles it; the
 * negative button has no listener, so it only closes the dialog.
 */
package com.norlavel.free.gong;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

/**
 * Shows the promotion that the remote settings describe.
 */
public class Promotions {

    public static void showPromotion(final Activity activity) {
        final Utils utils = new Utils();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.MyAlertDialogStyle));
        builder.setTitle(utils.getPromoTitle(activity));
        builder.setMessage(utils.getPromoMessage(activity));
        builder.setPositiveButton(utils.getPromoYes(activity), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(utils.getPromoURL(activity))));
            }
        });
        builder.setNegativeButton(utils.getPromoNo(activity), null);
        builder.show();
    }
}
