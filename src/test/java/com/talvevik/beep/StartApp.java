package com.talvevik.beep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.talvevik.beep.server.BeepServer;
import com.talvevik.beep.ui.SplashActivity;

import org.junit.Test;

import java.time.Duration;

/**
 * The README's start command: runs the app from its launcher activity against the server
 * replacement and prints the screen it reaches. With -Dbeep.team=NAME an account with that team
 * (one category, one item) is stored first, as after a login.
 */
public class StartApp extends AppTestBase {
	@Test
	public void start() {
		String team = System.getProperty("beep.team");
		if (team != null) {
			int teamId = signedInWithTeam(team)[1];
			int category = BeepServer.addCategory(teamId, "Fridge", 3);
			BeepServer.addItem(teamId, category, "Milk", null,
					org.joda.time.LocalDate.now().plusDays(2).toString());
		}
		Activity screen = launch(SplashActivity.class);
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
