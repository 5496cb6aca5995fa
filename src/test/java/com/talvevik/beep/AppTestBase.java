package com.talvevik.beep;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.talvevik.beep.server.BeepServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the server replacement in stubs/server. Each test starts
 * with an empty server and no stored session or team.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@BeforeClass
	public static void startServer() {
		// Retrofit and OkHttp pick their Android platform by this name, as on a device: callbacks
		// then come back on the main thread.
		System.setProperty("java.vm.name", "Dalvik");
		BeepServer.start();
	}

	@Before
	public void resetState() throws ReflectiveOperationException {
		// Each test is a new process with new folders; FileProvider would keep the last test's.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		BeepServer.reset();
		GlobalData.endMain();
		GlobalData.removeSession();
		GlobalData.session = null;
	}

	/** A Kakao account with one team, stored as a login would store it. Returns {account, team}. */
	protected static int[] signedInWithTeam(String teamName) {
		int account = BeepServer.createAccount("kakao", "token-" + teamName);
		int team = BeepServer.createTeam(account, teamName);
		GlobalData.saveSession(BeepServer.newSession(account));
		GlobalData.teamId = team;
		GlobalData.saveLastTeamId();
		return new int[]{account, team};
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the server answers on its threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent());
	}

	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		intent.setClassName("com.talvevik.beep", cls.getName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The next activity that the app started, waited for and created from its intent. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) {
		Intent[] intent = new Intent[1];
		// Intents without a component, such as the permission request, are passed over.
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null
				&& intent[0].getComponent() != null);
		try {
			Class<T> cls = (Class<T>) Class.forName(intent[0].getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The screen's visible text, its title first. */
	protected static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder(String.valueOf(activity.getTitle()));
		collectText(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectText(View view, StringBuilder text) {
		// Gone, hidden, or laid out off the screen (such as a pager's next page).
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
		if (view instanceof TextView) {
			text.append('\n').append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), text);
			}
		}
	}
}
