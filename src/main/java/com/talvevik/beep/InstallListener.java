package com.talvevik.beep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talvevik.beep.util.InviteCode;

/**
 * Install referrer receiver. Saves the invite code found in the referrer, when there is one.
 */
public class InstallListener extends BroadcastReceiver {
	private static final String TAG = InstallListener.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null && !referrer.isEmpty() ) {
			Log.i(TAG, "Received the following intent " + referrer);

			if (InviteCode.getInviteCodeFromReferer(referrer) != null) {
				InviteCode.saveCode(context, InviteCode.getInviteCodeFromReferer(referrer));
			}
		}
	}
}
