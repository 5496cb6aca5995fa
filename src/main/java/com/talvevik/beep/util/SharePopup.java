/*
 * Counts items in persistent preferences and sets a flag asking for a share prompt when the count
 * reaches certain milestones. inc raises the counter and sets the flag on an exact hit. A caller
 * checks isShow, and show clears the flag and displays a non-cancelable dialog whose button opens
 * the system share chooser.
 */
package com.talvevik.beep.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.talvevik.beep.PrefKeys;
import com.talvevik.beep.R;
import com.pixplicity.easyprefs.library.Prefs;

public class SharePopup {

    private static final String TAG = SharePopup.class.getName();

    /**
     * Counts at which the flag is set. The check is by equality, so each milestone fires only on
     * the inc call that lands exactly on it, such as the 32nd.
     */
    private static final int[] showNumbers = {32, 128, 512, 1024};

    private static int getCur() {
        return Prefs.getInt(PrefKeys.ITEM_COUNT_INT, 0);
    }

    /**
     * The flag is only set here and never cleared, so a milestone reached while an earlier prompt
     * is still pending leaves it true.
     */
    public static void inc() {
        int cur = getCur();
        cur += 1;
        Prefs.putInt(PrefKeys.ITEM_COUNT_INT, cur);

        for (int i : showNumbers) {
            if (i == cur) {
                Prefs.putBoolean(PrefKeys.SHARE_POPUP_SHOW, true);
                return;
            }
        }
    }

    /**
     * Does not clear the flag, so it keeps returning true until show is called.
     */
    public static boolean isShow() {
        Log.i(TAG, "cur:" + getCur());
        return Prefs.getBoolean(PrefKeys.SHARE_POPUP_SHOW, false);
    }

    public static void show(final Activity activity) {
        // Clearing the flag first means the prompt counts as shown even if the user never shares.
        Prefs.putBoolean(PrefKeys.SHARE_POPUP_SHOW, false);

        Dialog dialog = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.popup_share_msg))
                .setPositiveButton(activity.getString(R.string.share), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.popup_share_content));
                        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.invite_share)));
                    }
                }).create();
        // With no other button and cancelling disabled, the share button is the only way to close
        // the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
