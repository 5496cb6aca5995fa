package com.talvevik.beep;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvevik.beep.ui.LoginActivity;
import com.talvevik.beep.ui.MainActivity;
import com.talvevik.beep.ui.SplashActivity;
import com.talvevik.beep.ui.TutorialActivity;

import org.junit.Test;

import java.time.Duration;

public class StartTest extends AppTestBase {
	@Test
	public void withNothingStoredTheAppReachesTheTutorial() {
		SplashActivity splash = launch(SplashActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(next(splash) instanceof TutorialActivity);
	}

	@Test
	public void withASessionAndTeamTheAppReachesTheMainScreen() {
		signedInWithTeam("Kitchen");
		SplashActivity splash = launch(SplashActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		MainActivity main = next(splash);
		waitFor(() -> screenText(main).contains("Kitchen"));
	}

	@Test
	public void theTutorialsStartButtonOpensTheLoginScreen() {
		TutorialActivity tutorial = launch(TutorialActivity.class);
		tutorial.findViewById(R.id.start_button).performClick();
		assertTrue(next(tutorial) instanceof LoginActivity);
	}
}
