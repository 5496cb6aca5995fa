/*
 * Checks the invite flows: sharing an invite link, joining a team through that link or through an
 * install referrer, and texting invites to device contacts. Contacts and its subclass are fake
 * contacts providers that return fixed rows whatever the query asks; tests register them under
 * ContactsContract.AUTHORITY. started returns the next started intent of any kind, while the base
 * class's next skips intents without a component and builds the activity. Permissions are granted
 * before the screens open, so that no permission request shows up among the started activities a
 * test reads.
 */
package com.talvevik.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.talvevik.beep.server.BeepServer;
import com.talvevik.beep.ui.ContactListActivity;
import com.talvevik.beep.ui.InviteActivity;
import com.talvevik.beep.ui.MainActivity;
import com.talvevik.beep.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InviteTest extends AppTestBase {
	/** The device's contacts: one phone row each, in ContactListActivity's column order. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor's columns are the caller's projection, so each row's four values must
			// match the four columns ContactListActivity asks for, in that order;
			// MatrixCursor.addRow throws when the counts differ.
			MatrixCursor c = new MatrixCursor(projection);
			// One phone row per contact, its last column left null.
			c.addRow(new Object[]{"a", "Anna", "555-0100", null});
			c.addRow(new Object[]{"b", "Ben", "555-0101", null});
			c.addRow(new Object[]{"c", "Cleo", "555-0102", null});
			return c;
		}

		/**
		 * Returning true marks the provider as loaded; the write methods change nothing and report
		 * nothing changed.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The same contacts and a number saved without a name. */
	public static class ContactsWithANamelessOne extends Contacts {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The parent returns a MatrixCursor, so the cast holds and one more row can be
			// appended after Cleo.
			MatrixCursor c = (MatrixCursor) super.query(uri, projection, selection, args, order);
			c.addRow(new Object[]{"d", null, "555-0103", null});
			return c;
		}
	}

	/**
	 * Unlike next, accepts an intent without a component, such as the chooser and the SMS intent
	 * read here, and returns it without starting anything.
	 */
	private static Intent started(Activity from) {
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		return intent[0];
	}

	@Test
	public void aSharedLinkMakesAnotherAccountJoinOnItsMainScreen() {
		int kitchen = signedInWithTeam("Kitchen")[1];
		// Without it the main screen's permission request could be taken for the share.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		MainActivity main = launch(MainActivity.class);
		waitFor(() -> screenText(main).contains("Kitchen"));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.invite));
		InviteActivity invite = next(main);
		invite.findViewById(R.id.share).performClick();
		Intent chooser = started(invite);
		// The chooser's title is checked, then the send intent it wraps is taken from
		// EXTRA_INTENT.
		assertEquals("Invite with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Takes the link from "http" through the word characters of the code, leaving out the
		// message's other words.
		Matcher link = Pattern.compile("http\\S*invite_code=\\w+").matcher(send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(link.find());

		// Another account, with a team of its own, opens the app through the link.
		GlobalData.endMain();
		// Replaces the stored session and team with a second account that has its own team,
		// Garage.
		signedInWithTeam("Garage");
		// The link arrives as the data of a VIEW intent, as when it is opened from outside the
		// app.
		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())));
		// Moves the main looper's clock one second ahead, running what the splash screen posted
		// with a delay up to then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The splash screen starts one screen, and that one starts the main screen, so next is
		// taken twice.
		MainActivity joined = next(next(splash));
		waitFor(() -> screenText(joined).contains("Kitchen"));
		// After the join, the selected team is Kitchen's, not the second account's Garage.
		assertEquals(kitchen, (int) GlobalData.teamId);
	}

	@Test
	public void anInstallReferrerInviteJoinsOnTheNextMainScreen() throws Exception {
		int owner = BeepServer.createAccount("kakao", "owner");
		int team = BeepServer.createTeam(owner, "Office");
		GlobalData.saveSession(BeepServer.newSession(owner));
		// Asks the server synchronously as the owner; the code is everything after "invite_code=",
		// whose 12 characters are skipped.
		String msg = API.service.inviteMember(team).execute().body().msg;
		String code = msg.substring(msg.indexOf("invite_code=") + 12);

		// A different account then signs in; it is the one that should join Office.
		signedInWithTeam("Kitchen");
		// No notification permission request comes first among the started activities.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// The referrer carries the code after "invite_code:", with a colon, behind another
		// parameter.
		new InstallListener().onReceive(RuntimeEnvironment.getApplication(),
				new Intent().putExtra("referrer", "utm_source=x&invite_code:" + code));
		// The directly launched main screen starts another main screen, which is the one expected
		// to show Office.
		MainActivity main = next(launch(MainActivity.class));
		waitFor(() -> screenText(main).contains("Office"));
	}

	@Test
	public void contactsGetOneSmsToTheCheckedNumbersWithTheServersMessage() {
		signedInWithTeam("Kitchen");
		// Contacts reads now go to the fake provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		InviteActivity invite = launch(InviteActivity.class);
		invite.findViewById(R.id.contacts).performClick();
		ContactListActivity contacts = next(invite);
		// Rows show once every contact is read; Cleo's row lies below the screen.
		waitFor(() -> screenText(contacts).contains("Ben"));

		RecyclerView list = contacts.findViewById(R.id.recyclerview);
		// Only laid-out rows are children of the RecyclerView, so Cleo's row is never clicked.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = row.findViewById(R.id.name);
			// Clicking a row checks it; only Anna and Ben are checked.
			if (name != null && name.getText().toString().matches("Anna|Ben")) row.performClick();
		}
		// Pressing send should start a single SMS intent.
		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.send));
		Intent sms = started(contacts);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The numbers sit in the smsto data, split by ";", and are compared as sets so their order
		// does not matter.
		assertEquals(new HashSet<>(Arrays.asList("555-0100", "555-0101")),
				new HashSet<>(Arrays.asList(sms.getData().getSchemeSpecificPart().split(";"))));
		assertTrue(sms.getStringExtra("sms_body").contains("invite_code="));
		// After idling, no second activity has been started, so one message covers both numbers.
		idle();
		assertNull(shadowOf(contacts).getNextStartedActivity());
	}

	/**
	 * A screen 1200dp high lays out more rows, so the list is not cut short as in the default
	 * screen.
	 */
	@Config(qualifiers = "h1200dp")
	@Test
	public void contactsStayListedAfterARotationAndASearchPassesANamelessOne() {
		signedInWithTeam("Kitchen");
		Robolectric.setupContentProvider(ContactsWithANamelessOne.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The controller is kept so the activity can be recreated below.
		ActivityController<ContactListActivity> contacts = Robolectric.buildActivity(ContactListActivity.class).setup();
		waitFor(() -> screenText(contacts.get()).contains("Ben"));
		// The loader hands the new screen the cursor it has already delivered.
		contacts.recreate();
		// The hidden loading view shows the recreated screen is not waiting on a new query.
		waitFor(() -> screenText(contacts.get()).contains("Ben")
				&& contacts.get().findViewById(R.id.loading).getVisibility() == View.GONE);

		Toolbar toolbar = contacts.get().findViewById(R.id.toolbar);
		((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("Be", false);
		// Lets the filtered list be posted and laid out before the text is read.
		idle();
		assertTrue(screenText(contacts.get()).contains("Ben"));
		assertFalse(screenText(contacts.get()).contains("Anna"));
	}
}
