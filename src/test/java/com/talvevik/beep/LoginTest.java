/*
 * Checks signing in and creating teams. UserApiClient takes its next token, or a cancellation,
 * from the test before the Kakao button is pressed; the app then goes by the account's team count:
 * the add-team screen with none, the main screen with one, the team list with two. The
 * AddTeamActivity tests check back, an empty name and a refused creation, each of which must leave
 * the screen's state as asserted.
 */
package com.talvevik.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.kakao.sdk.user.UserApiClient;
import com.talvevik.beep.server.BeepServer;
import com.talvevik.beep.ui.AddTeamActivity;
import com.talvevik.beep.ui.LoginActivity;
import com.talvevik.beep.ui.MainActivity;
import com.talvevik.beep.ui.TeamActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
	/** Logs in with Kakao as the account of the token (a new one when null); the next screen. */
	private static <T extends Activity> T kakaoLogin(String token) {
		// The token must be set before the click; with none set, a new account is made.
		if (token != null) UserApiClient.setNextToken(token);
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.com_kakao_login).performClick();
		return next(login);
	}

	private static void create(AddTeamActivity add, String name) {
		((EditText) add.findViewById(R.id.team_name_input)).setText(name);
		add.findViewById(R.id.create_button).performClick();
	}

	@Test
	public void aNewAccountCreatesItsFirstTeamAndOpensIt() {
		// A new account has no team, so login leads to the add-team screen.
		AddTeamActivity add = kakaoLogin(null);
		add.onBackPressed();
		// With no team yet, back does not close the add-team screen.
		assertFalse(add.isFinishing());
		create(add, "Kitchen");
		MainActivity main = next(add);
		waitFor(() -> screenText(main).contains("Kitchen"));
	}

	@Test
	public void aCancelledKakaoLoginEndsSilently() {
		UserApiClient.setNextCancelled();
		LoginActivity login = launch(LoginActivity.class);
		idle();
		// Google's client, which has no Play services here, may have shown its own toast.
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.com_kakao_login).performClick();
		idle();
		// The toast count has not changed, so the cancelled login showed no toast.
		assertEquals(toasts, ShadowToast.shownToastCount());
		// Nor a dialog, and the login screen stays open.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(login.isFinishing());
	}

	@Test
	public void anAccountWithOneTeamOpensIt() {
		int account = BeepServer.createAccount("kakao", "tok");
		BeepServer.createTeam(account, "Garage");
		// An account with one team goes straight to its main screen.
		MainActivity main = kakaoLogin("tok");
		waitFor(() -> screenText(main).contains("Garage"));
	}

	@Test
	public void anAccountWithTwoTeamsOpensTheTeamList() {
		int account = BeepServer.createAccount("kakao", "tok");
		BeepServer.createTeam(account, "Garage");
		BeepServer.createTeam(account, "Office");
		// With two teams, login opens the team list instead.
		assertTrue(kakaoLogin("tok") instanceof TeamActivity);
	}

	@Test
	public void fromTheTeamListBackClosesIt() {
		signedInWithTeam("Kitchen");
		TeamActivity teams = launch(TeamActivity.class);
		teams.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		AddTeamActivity add = next(teams);
		add.onBackPressed();
		// Opened from the team list, the add-team screen does close on back.
		assertTrue(add.isFinishing());
	}

	@Test
	public void anEmptyNameSendsNothing() {
		signedInWithTeam("Kitchen");
		AddTeamActivity add = launch(AddTeamActivity.class);
		create(add, "");
		idle();
		// An empty name is answered by the add_team_empty_name toast and no dialog.
		assertEquals(add.getString(R.string.add_team_empty_name), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aRefusedCreationShowsTheServersMessageAndStays() {
		// No session is stored, so the server refuses the creation.
		AddTeamActivity add = launch(AddTeamActivity.class);
		create(add, "Kitchen");
		waitFor(() -> "Please sign in again".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
	}
}
