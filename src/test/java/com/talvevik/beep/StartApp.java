package com.talvevik.beep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.talvevik.beep.server.BeepServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's start command: runs the app from the manifest's launcher activity against the server
 * replacement and prints the screen it reaches. With -Dbeep.team=NAME an account with that team
 * (one category, one item) is stored first, as after a login.
 */
public class StartApp extends AppTestBase {
	@Test
	public void start() throws ClassNotFoundException {
		String team = System.getProperty("beep.team");
		if (team != null) {
			int teamId = signedInWithTeam(team)[1];
			int category = BeepServer.addCategory(teamId, "Fridge", 3);
			BeepServer.addItem(teamId, category, "Milk", null,
					org.joda.time.LocalDate.now().plusDays(2).toString());
		}
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
		Activity screen = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screen = next(screen);
		for (int i = 0; i < 20; i++) {
			idle();
			sleep();
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.println(screenText(screen));
	}

	private static void sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
