/*
 * Tests the app's API layer against BeepServer. Calls from API.service run through API.APICallback
 * or GlobalData.load, and each test checks the body, the error message and code, the stored
 * session, or where MainActivity sends the user. The call helper turns the asynchronous callback
 * into a return value by waiting for a result. The last test holds Kitchen's answer on the main
 * looper while the user switches team, so only the current team's answer may reach a handler.
 */
package com.talvevik.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talvevik.beep.model.Item;
import com.talvevik.beep.model.LoginResp;
import com.talvevik.beep.model.TeamInfoResp;
import com.talvevik.beep.model.TeamResp;
import com.talvevik.beep.server.BeepServer;
import com.talvevik.beep.ui.LoginActivity;
import com.talvevik.beep.ui.MainActivity;
import com.talvevik.beep.ui.TeamActivity;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

/** The app's API client (API.init, the interceptors, GlobalData) against the server replacement. */
public class ServerApiTest extends AppTestBase {
	/** Runs a call through API.APICallback; returns {body} or {message, code}. */
	private static <T> Object[] call(Call<T> call) {
		// A one-element holder lets the anonymous callback store its result, since a captured
		// local must be effectively final.
		Object[][] result = new Object[1][];
		call.enqueue(new API.APICallback<T>() {
			@Override
			public void onOK(T body) {
				// A success gives a one-element array, so length 1 tells it apart from a failure's
				// two elements.
				result[0] = new Object[]{body};
			}

			@Override
			public void onFAIL(String err, String code) {
				result[0] = new Object[]{err, code};
			}

			@Override
			public void onFINISH() {
			}
		});
		// Blocks until onOK or onFAIL has run; onFINISH stores nothing.
		waitFor(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void aLoginStoresTheSessionThatLaterCallsSend() {
		int account = BeepServer.createAccount("kakao", "k-1");
		BeepServer.createTeam(account, "Kitchen");

		// The login stores the session in GlobalData, and the listTeam call below relies on it.
		Object[] login = call(API.service.loginKakao("k-1", "UTC", 0, 2));
		assertEquals("Kitchen", ((LoginResp) login[0]).teams.get(0).name);
		assertNotNull(GlobalData.getSession());

		Object[] teams = call(API.service.listTeam());
		// Length 1 means onOK ran.
		assertEquals(1, teams.length);
		assertEquals("Kitchen", ((TeamResp) teams[0]).items.get(0).name);
	}

	@Test
	public void aRefusedCallReachesOnFailWithTheServersMessage() {
		signedInWithTeam("Kitchen");
		Object[] join = call(API.service.join("no-such-code"));
		assertEquals("This invitation code is not valid", join[0]);

		// Clears the session in memory only; the server then refuses the call, and onFAIL gets
		// login-required as its second argument.
		GlobalData.session = null;
		assertEquals("login-required", call(API.service.listTeam())[1]);
	}

	@Test
	public void loginRequiredSendsTheUserToTheLoginScreen() {
		signedInWithTeam("Kitchen");
		// The server doesn't know this session, so MainActivity's first call is refused and it
		// opens the login screen.
		GlobalData.saveSession("expired");
		assertTrue(next(launch(MainActivity.class)) instanceof LoginActivity);
	}

	@Test
	public void noAccessTeamSendsTheUserToTheTeamList() {
		signedInWithTeam("Kitchen");
		int other = BeepServer.createAccount("kakao", "someone-else");
		// A team owned by another account, which the signed-in user is not a member of.
		GlobalData.teamId = BeepServer.createTeam(other, "Garage");
		assertTrue(next(launch(MainActivity.class)) instanceof TeamActivity);
	}

	@Test
	public void loadGroupsTheTeamsItemsByCategory() {
		int team = signedInWithTeam("Kitchen")[1];
		int fridge = BeepServer.addCategory(team, "Fridge", 3);
		int pantry = BeepServer.addCategory(team, "Pantry", 7);
		// Milk and Eggs share Fridge, so the map, keyed by category id, holds 2 items under fridge
		// and only Rice under pantry.
		BeepServer.addItem(team, fridge, "Milk", null, "2030-01-01");
		BeepServer.addItem(team, pantry, "Rice", null, "2030-01-02");
		BeepServer.addItem(team, fridge, "Eggs", null, "2030-01-03");

		HashMap<Integer, List<Item>> groups = new HashMap<>();
		// Registered before load so that onOK reaches this handler.
		GlobalData.registerHandler(new GlobalData.TeamInfoHandler() {
			public void onSTART() {
			}

			public void onOK(TeamInfoResp resp, HashMap<Integer, List<Item>> itemsByGroup) {
				groups.putAll(itemsByGroup);
			}

			public void onFAIL(String msg, String errorCode) {
			}

			public void onEND() {
			}
		});
		GlobalData.load();
		waitFor(() -> !groups.isEmpty());
		assertEquals(2, groups.get(fridge).size());
		assertEquals("Rice", groups.get(pantry).get(0).name);
	}

	@Test
	public void anAnswerForTheTeamLeftBehindIsIgnored() throws InterruptedException {
		int[] kitchen = signedInWithTeam("Kitchen");
		int garage = BeepServer.createTeam(kitchen[0], "Garage");
		idle();
		GlobalData.load();
		// Kitchen's answer waits on the main thread while the user switches to Garage.
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
		// Switches to Garage while Kitchen's answer is still queued; the handler registered next
		// must never receive Kitchen.
		GlobalData.startMain(RuntimeEnvironment.getApplication(), garage);
		List<String> shown = new ArrayList<>();
		GlobalData.registerHandler(new GlobalData.TeamInfoHandler() {
			public void onSTART() {
			}

			public void onOK(TeamInfoResp resp, HashMap<Integer, List<Item>> itemsByGroup) {
				shown.add(resp.team.name);
			}

			public void onFAIL(String msg, String errorCode) {
			}

			public void onEND() {
			}
		});
		// Delivers Kitchen's queued answer, which must be dropped because the current team is now
		// Garage.
		idle();
		GlobalData.load();
		waitFor(() -> !shown.isEmpty());
		// Exactly one answer, Garage's, reached the handler.
		assertEquals(Arrays.asList("Garage"), shown);
	}
}
