/*
 * Drives MainActivity in Robolectric against BeepServer. Each test seeds accounts, teams,
 * categories and items on the server, then launches the screen and waits for its text. It then
 * clicks views or dialogs and checks the screen text, the next started activity or the server's
 * state. The static helpers build expiry dates from today in UTC, wait for the loaded list, fire
 * the swipe refresh directly and check that strings appear in order. Several tests change the
 * server after loading and then pull, so the order of seeding, loading and refreshing matters.
 */
package com.talvevik.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talvevik.beep.model.TeamInfoResp;
import com.talvevik.beep.server.BeepServer;
import com.talvevik.beep.ui.BarcodeScanActivity;
import com.talvevik.beep.ui.CategoryActivity;
import com.talvevik.beep.ui.MainActivity;
import com.talvevik.beep.ui.PaymentActivity;
import com.talvevik.beep.ui.adapter.ItemAdapter;
import com.talvevik.beep.util.SharePopup;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's jobs against the server replacement. Teams are in UTC, so days left count from
 * today in UTC.
 */
public class MainScreenTest extends AppTestBase {
	/**
	 * LocalDate.toString gives a yyyy-MM-dd date: day(-1) is yesterday and day(5) is five days
	 * ahead, both counted in UTC so the machine's own zone plays no part.
	 */
	private static String day(int fromToday) {
		return LocalDate.now(ZoneOffset.UTC).plusDays(fromToday).toString();
	}

	/** A pull on the list, which calls the layout's refresh listener. */
	static void pull(View swipeRefreshLayout) {
		// Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh itself,
		// which starts the same reload the listener runs on a real pull, without simulating the
		// drag gesture.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipeRefreshLayout, "mListener").onRefresh();
	}

	/**
	 * Waits until the team name is shown and the loading string has gone, so the caller sees the
	 * list filled from the server rather than the placeholder; it only works for a team named
	 * Kitchen.
	 */
	private static MainActivity loaded() {
		MainActivity main = launch(MainActivity.class);
		waitFor(() -> screenText(main).contains("Kitchen") && !screenText(main).contains(main.getString(R.string.loading)));
		return main;
	}

	/**
	 * Throws NullPointerException if nothing was started; each call takes one intent off
	 * Robolectric's queue, so two calls in a row look at two different starts.
	 */
	private static String nextStarted(MainActivity main) {
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Reads the framework's message view, where an AlertDialog puts its body text.
	 */
	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Each part is searched from one past the previous match, so a repeated string such as 5 days
	 * left matches its next occurrence. Trace: at starts at -1, Expired is found at 0 > -1, then
	 * Yogurt is searched from 1; a missing part gives indexOf -1, which is never greater than at,
	 * so the assertion fails.
	 */
	private static void assertInOrder(String text, String... parts) {
		int at = -1;
		for (String p : parts) {
			int next = text.indexOf(p, at + 1);
			assertTrue(p + " in order in " + text, next > at);
			at = next;
		}
	}

	/**
	 * A tall screen gives the RecyclerView room to lay out all the rows being checked.
	 */
	@Config(qualifiers = "h1200dp")
	@Test
	public void theListGroupsByExpiryAndTheDrawerRowsFilterByCategory() {
		int[] ids = signedInWithTeam("Kitchen");
		int fridge = BeepServer.addCategory(ids[1], "Fridge", 3);
		int shelf = BeepServer.addCategory(ids[1], "Shelf", 7);
		// Yogurt expired yesterday, while Milk and Rice both have five days left in categories
		// with windows of 3 and 7 days.
		BeepServer.addItem(ids[1], fridge, "Yogurt", "1", day(-1));
		BeepServer.addItem(ids[1], fridge, "Milk", "2", day(5));
		BeepServer.addItem(ids[1], shelf, "Rice", "3", day(5));
		MainActivity main = loaded();
		// Rice is within its category's 7 days, Milk is not within its 3.
		assertInOrder(screenText(main), "Expired", "Yogurt", "5 days left", "Rice", "5 days left", "Milk");

		ViewGroup drawer = main.findViewById(R.id.category_container);
		// Index 2 puts Shelf after two rows, and its title carries its item count in parentheses;
		// clicking child 0 further down brings back the unfiltered list.
		assertEquals("- Shelf (1)", ((TextView) drawer.getChildAt(2).findViewById(R.id.title)).getText().toString());
		drawer.getChildAt(2).performClick();
		idle();
		// Filtering sets the action bar title to the category and hides the items of every other
		// category.
		assertEquals("Shelf", main.getSupportActionBar().getTitle());
		assertFalse(screenText(main).contains("Yogurt"));
		drawer.getChildAt(0).performClick();
		idle();
		assertTrue(screenText(main).contains("Yogurt"));
		// An item whose category is not listed has no warning window.
		List<TeamInfoResp.Category> onlyShelf = new ArrayList<>(GlobalData.getCategories());
		// The ArrayList copy keeps removeIf from changing GlobalData's own category list.
		onlyShelf.removeIf(c -> c.id == fridge);
		((ItemAdapter) ((RecyclerView) main.findViewById(R.id.recyclerview)).getAdapter())
				.setItems(GlobalData.getItems(), onlyShelf, ItemAdapter.BannerType.NONE);
		idle();
		assertInOrder(screenText(main), "Expired", "Yogurt", "5 days left", "Rice", "5 days left", "Milk");

		// Beans is added after the screen loaded, so it can only appear through the reload that
		// the pull starts.
		BeepServer.addItem(ids[1], shelf, "Beans", "4", day(9));
		pull(main.findViewById(R.id.swipeRefreshLayout));
		waitFor(() -> screenText(main).contains("Beans"));
	}

	@Test
	public void aHeadersClearIconDeletesItsItemsAfterConfirmation() {
		int[] ids = signedInWithTeam("Kitchen");
		int fridge = BeepServer.addCategory(ids[1], "Fridge", 3);
		// The confirmation counts 2, so Yogurt (three days past) and Cream (due today) sit under
		// the header whose clear icon findViewById reaches first.
		BeepServer.addItem(ids[1], fridge, "Yogurt", "1", day(-3));
		BeepServer.addItem(ids[1], fridge, "Cream", "2", day(0));
		MainActivity main = loaded();
		// The team has items, so the empty view starts hidden; it turns visible once the deletion
		// empties the list.
		assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());

		main.findViewById(R.id.recyclerview).findViewById(R.id.clear).performClick();
		idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete 2 items?", message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> main.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
		assertFalse(screenText(main).contains("Cream"));
	}

	@Test
	public void aPaidTeamNearItsEndGetsTheRenewBannerAndAnEnterpriseTeamNone() {
		int[] ids = signedInWithTeam("Kitchen");
		BeepServer.addItem(ids[1], BeepServer.addCategory(ids[1], "Fridge", 3), "Milk", "1", day(30));
		// Paid until three days from now, close enough to its end for the renew banner to show.
		BeepServer.setPaidUntil(ids[1], Instant.now().plus(Duration.ofDays(3)));
		MainActivity main = loaded();
		String renew = main.getString(R.string.main_banner_renew_title);
		assertTrue(screenText(main).contains(renew));
		// The banner leads to the payment screen.
		main.findViewById(R.id.banner_background).performClick();
		assertTrue(next(main) instanceof PaymentActivity);

		// Marking the team enterprise and then reloading through a pull removes both the renew
		// banner and the payment row.
		BeepServer.setEnterprise(ids[1], 1);
		pull(main.findViewById(R.id.swipeRefreshLayout));
		waitFor(() -> !screenText(main).contains(renew));
		assertEquals(View.GONE, main.findViewById(R.id.payment).getVisibility());
	}

	@Test
	public void theNoticeShowsOnceThenClosingTheCouponPopupAppliesIt() {
		signedInWithTeam("Kitchen");
		// With a notice URL set, the main screen shows a notice dialog first; its btn closes it,
		// and only then does the coupon popup for the promo appear.
		BeepServer.setNoticeUrl("http://127.0.0.1/notice.html");
		BeepServer.addPromo("Welcome gift", "30 days of premium", 30);
		MainActivity main = loaded();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn).performClick();
		idle();
		Dialog coupon = ShadowDialog.getLatestDialog();
		assertEquals("Welcome gift", ((TextView) coupon.findViewById(R.id.title)).getText().toString());
		// The coupon popup's btn both closes it and applies the promo.
		coupon.findViewById(R.id.btn).performClick();
		// The reloaded team has 30 days of premium, so the free team's banner goes.
		waitFor(() -> !screenText(main).contains(main.getString(R.string.main_banner_beep_title))
				&& !screenText(main).contains(main.getString(R.string.main_banner_boxhero_title)));

		// Relaunching must add no shown dialog, which proves the notice and the coupon are each
		// shown only once.
		int shown = ShadowDialog.getShownDialogs().size();
		loaded();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aNewerServerVersionForcesTheUpdateAndAVersion1TeamMovesTo2() {
		int account = BeepServer.createAccount("kakao", "token");
		GlobalData.saveSession(BeepServer.newSession(account));
		// Session and last team are stored by hand instead of through signedInWithTeam, so the
		// team can be created with version 1 as its last argument; the test later expects version
		// 2.
		GlobalData.teamId = BeepServer.createTeam(account, "Kitchen", "UTC", 0, 1);
		GlobalData.saveLastTeamId();
		// A server Android version of 68, newer than the app's, forces the update dialog.
		BeepServer.setAndroidVersion(68);
		MainActivity main = launch(MainActivity.class);
		// Two dialogs open, one about the old team version and one for the update; they are told
		// apart by type because the order they open in isn't checked.
		waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
		AlertDialog old = null;
		MaterialDialog update = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog) old = (AlertDialog) d;
			if (d instanceof MaterialDialog) update = (MaterialDialog) d;
		}

		// Accepting the old version dialog opens the category screen and moves the team to version
		// 2 on the server.
		old.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(CategoryActivity.class.getName(), nextStarted(main));
		waitFor(() -> {
			try {
				// Polls the server synchronously through the app's own Retrofit service;
				// IOException is rethrown unchecked because the lambda can't throw a checked
				// exception.
				return API.service.listTeam().execute().body().items.get(0).version == 2;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});

		// Accepting the forced update opens a market: link and finishes the main screen.
		update.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
		assertTrue(main.isFinishing());
	}

	@Test
	public void theSharePopupShowsOnceAtThe32ndAddedItem() {
		int[] ids = signedInWithTeam("Kitchen");
		BeepServer.addCategory(ids[1], "Fridge", 3);
		// As the add screen counts each item added.
		for (int i = 0; i < 31; i++) SharePopup.inc();
		MainActivity main = loaded();
		View fab = main.findViewById(R.id.fab);
		// After 31 counts, the fab goes straight to scanning.
		fab.performClick();
		assertEquals(BarcodeScanActivity.class.getName(), nextStarted(main));

		// The 32nd count makes the next fab click show the share popup instead of the scanner.
		SharePopup.inc();
		fab.performClick();
		idle();
		assertEquals(main.getString(R.string.popup_share_msg), message(ShadowDialog.getLatestDialog()));
		// The popup shows only once: the next click scans again.
		fab.performClick();
		assertEquals(BarcodeScanActivity.class.getName(), nextStarted(main));
	}

	@Test
	public void aPushTokenIsRegisteredWithTheServer() {
		int[] ids = signedInWithTeam("Kitchen");
		// Firebase hands MainActivity no token here; this is the call it makes with one.
		API.registerFcmToken("fcm-token-1");
		// ids[0] is the account whose stored push token is polled.
		waitFor(() -> "fcm-token-1".equals(BeepServer.pushToken(ids[0])));
	}
}
