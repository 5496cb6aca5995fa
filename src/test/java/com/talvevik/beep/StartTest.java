/*
 * Robolectric checks of how the app starts and that each screen opens. The splash screen is
 * expected to lead to the tutorial when nothing is stored, and to the main screen when a signed-in
 * session with a team exists. With such a team, every other screen must stay open after launch and
 * show that team's data. The tutorial's start button must lead to login, and after a rotation a
 * tutorial page must still end with its image fully opaque. Set-up, launching and waiting come
 * from AppTestBase.
 */
package com.talvevik.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import android.app.Activity;
import android.content.Intent;

import com.talvevik.beep.server.BeepServer;
import com.talvevik.beep.ui.AlarmActivity;
import com.talvevik.beep.ui.BarcodeScanActivity;
import com.talvevik.beep.ui.CategoryEditActivity;
import com.talvevik.beep.ui.ContactListActivity;
import com.talvevik.beep.ui.DeletedActivity;
import com.talvevik.beep.ui.LoginActivity;
import com.talvevik.beep.ui.MainActivity;
import com.talvevik.beep.ui.MemberListActivity;
import com.talvevik.beep.ui.SplashActivity;
import com.talvevik.beep.ui.TeamActivity;
import com.talvevik.beep.ui.TimeZoneActivity;
import com.talvevik.beep.ui.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class StartTest extends AppTestBase {
	@Test
	public void withNothingStoredTheAppReachesTheTutorial() {
		SplashActivity splash = launch(SplashActivity.class);
		// Advances the main looper's clock by one second, running what falls due by then, before
		// the next started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(next(splash) instanceof TutorialActivity);
	}

	@Test
	public void withASessionAndTeamTheAppReachesTheMainScreen() {
		signedInWithTeam("Kitchen");
		SplashActivity splash = launch(SplashActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		MainActivity main = next(splash);
		// Passes once the main screen's text shows the team name that was given to
		// signedInWithTeam.
		waitFor(() -> screenText(main).contains("Kitchen"));
	}

	@Test
	public void eachExistingScreenOpensWithItsTeam() {
		// Index 1 of the returned array is used as the team id here.
		int team = signedInWithTeam("Kitchen")[1];
		int fridge = BeepServer.addCategory(team, "Fridge", 3);
		BeepServer.addItem(team, fridge, "Milk", null, "2030-01-01");
		MainActivity main = launch(MainActivity.class);
		waitFor(() -> screenText(main).contains("Milk") && screenText(main).contains("Fridge"));

		// Only these two screens get an intent, each carrying the category's id as an extra; the
		// others are launched without one.
		Intent scan = new Intent().putExtra(BarcodeScanActivity.EXTRA_CATEGORY_ID, fridge);
		Intent category = new Intent().putExtra(CategoryEditActivity.EXTRA_CATEGORY_ID, fridge);
		// The order matters: the wait below reads screens 2, 6 and 8, which are the team, category
		// edit and member list screens.
		Activity[] screens = {launch(TutorialActivity.class), launch(LoginActivity.class),
				launch(TeamActivity.class), launch(BarcodeScanActivity.class, scan),
				launch(TimeZoneActivity.class), launch(AlarmActivity.class),
				launch(CategoryEditActivity.class, category), launch(DeletedActivity.class),
				launch(MemberListActivity.class), launch(ContactListActivity.class)};
		for (Activity screen : screens) {
			idle();
			// The class name is the failure message, so a screen that finishes right after launch
			// is named in the report.
			assertTrue(screen.getClass().getSimpleName(), !screen.isFinishing());
		}
		// The category edit screen is expected to show the day offset of 3 that was given to
		// addCategory above.
		waitFor(() -> screenText(screens[2]).contains("Kitchen")
				&& screenText(screens[6]).contains("3 days before")
				&& screenText(screens[8]).contains("User"));
	}

	@Test
	public void theTutorialsStartButtonOpensTheLoginScreen() {
		TutorialActivity tutorial = launch(TutorialActivity.class);
		tutorial.findViewById(R.id.start_button).performClick();
		assertTrue(next(tutorial) instanceof LoginActivity);
	}

	@Test
	public void afterARotationATutorialPageStillRevealsItsImage() {
		// setup() takes the activity through create, start and resume; the pager then jumps to
		// item 3 without smooth scrolling.
		ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class).setup();
		((ViewPager) tutorial.get().findViewById(R.id.pager)).setCurrentItem(3, false);
		// Rebuilds the activity as a rotation would, so the pager must be looked up again on the
		// new instance returned by get().
		tutorial.recreate();
		idle();
		((ViewPager) tutorial.get().findViewById(R.id.pager)).setCurrentItem(2, false);
		// Three seconds of looper time let delayed work on the newly selected page finish before
		// its image's alpha is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		for (Fragment page : tutorial.get().getSupportFragmentManager().getFragments()) {
			if (page instanceof TutorialActivity.TutorialFragment3) {
				assertEquals(1f, page.getView().findViewById(R.id.img).getAlpha(), 0.01f);
				return;
			}
		}
		// Reached only when no attached fragment is a TutorialFragment3.
		throw new AssertionError("page 3 not shown");
	}
}
