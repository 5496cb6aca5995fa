/*
 * Keeps a pending team invite code in the default SharedPreferences and redeems it with the
 * server. A code, for example one parsed from a referrer string, is stored with saveCode. Later,
 * joinWithSavedCode reads it, deletes it and passes it to join. join shows a loading dialog, sends
 * the request through API.service and, on success, opens the main screen for the returned team.
 */
package com.talvevik.beep.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.JoinResp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InviteCode {

    static final String TAG = InviteCode.class.getName();

    /**
     * Preference key shared by saveCode, getCode and removeCode.
     */
    public static final String INVITE_CODE = "invite_code";

    public static void saveCode(Context context, String code) {
        Log.i(TAG, "save inviteViaKakao code=" + code);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(INVITE_CODE, code);
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so a
        // later getCode in the same process sees the value.
        edit.apply();
    }

    public static void joinWithSavedCode(Activity context) {
        String code = getCode(context);
        // The code is removed before the request is sent, so a failed join does not run again on
        // the next call. A null or empty stored value does nothing.
        if (code != null && code.length() > 0) {
            removeCode(context);
            join(context, code);
        }
    }

    private static String getCode(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String code = pref.getString(INVITE_CODE, null);
        Log.i(TAG, "get inviteViaKakao code=" + code);
        return code;
    }

    private static void removeCode(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(INVITE_CODE);
        edit.apply();
    }

    /**
     * Shows a dialog, so it must be called on the UI thread. The loading dialog is dismissed only
     * in onFINISH, so it stays up until the API layer calls that, whatever the outcome.
     */
    public static void join(final Activity context, String code) {
        final Dialog loading = Util.createLoadingDialog(
                context,
                context.getString(R.string.joining),
                context.getString(R.string.joining_content));
        loading.show();

        API.APICallback<JoinResp> callback = new API.APICallback<JoinResp>() {
            @Override
            public void onOK(JoinResp resp) {
                Toast.makeText(context, context.getString(R.string.join_complete), Toast.LENGTH_LONG).show();
                GlobalData.startMain(context, resp.team_id);
            }

            @Override
            public void onFAIL(String msg, String detail) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFINISH() {
                Util.dismissDialog(context, loading);
            }
        };

        API.service.join(code).enqueue(callback);
    }

    /**
     * Returns the word characters after the first "invite_code:" anywhere in the string. For
     * example, "src=x&invite_code:AB12_c&y" gives "AB12_c", stopping at '&'. Returns null when the
     * marker is absent, and a null referer throws.
     */
    public static String getInviteCodeFromReferer(String referer) {
        Pattern p = Pattern.compile("invite_code:(\\w+)");
        Matcher m = p.matcher(referer);
        if (m.find()) {
            String inviteCode = m.group(1);
            if (inviteCode != null && !inviteCode.isEmpty()) {
                Log.i(TAG, "Invite code=" + inviteCode);
                return inviteCode;
            }
        }
        return null;
    }
}
