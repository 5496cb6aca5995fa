package com.talvevik.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.talvevik.beep.server.BeepServer;
import com.talvevik.beep.ui.AlarmActivity;
import com.talvevik.beep.ui.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SlipsTest extends AppTestBase {
	@Test
	public void anInstallReferrerInviteJoinsOnTheNextMainScreen() throws Exception {
		int owner = BeepServer.createAccount("kakao", "owner");
		int team = BeepServer.createTeam(owner, "Office");
		GlobalData.saveSession(BeepServer.newSession(owner));
		String msg = API.service.inviteMember(team).execute().body().msg;
		String code = msg.substring(msg.indexOf("invite_code=") + 12);

		signedInWithTeam("Kitchen");
		// No notification permission request comes first among the started activities.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		new InstallListener().onReceive(RuntimeEnvironment.getApplication(),
				new Intent().putExtra("referrer", "utm_source=x&invite_code:" + code));
		MainActivity main = next(launch(MainActivity.class));
		waitFor(() -> screenText(main).contains("Office"));
	}

	@Test
	public void backAfterFlippingOnlyThePushSwitchAsksToSave() {
		signedInWithTeam("Kitchen");
		AlarmActivity alarm = launch(AlarmActivity.class);
		alarm.findViewById(R.id.switch_button).performClick();
		alarm.onBackPressed();
		android.app.Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals(alarm.getString(R.string.alarm_save_changes),
				((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		assertFalse(alarm.isFinishing());
	}
}
