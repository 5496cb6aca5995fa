/*
 * Walks from MainActivity's drawer into SettingActivity and through its rows against BeepServer:
 * renaming, time zone, push hours, sound, export, enterprise join, members, deleted items, logout
 * and account deletion. The main screen is built with an ActivityController kept in a field. That
 * lets openSettings pause and stop it and backToMain restart and resume it, so the drawer and list
 * can show what changed. The helpers that act click views, pick RecyclerView rows, or fill and
 * confirm the latest dialog, then idle the main looper so the result is on screen before the next
 * step.
 */
package com.talvevik.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pixplicity.easyprefs.library.Prefs;
import com.talvevik.beep.server.BeepServer;
import com.talvevik.beep.ui.AlarmActivity;
import com.talvevik.beep.ui.DeletedActivity;
import com.talvevik.beep.ui.LoginActivity;
import com.talvevik.beep.ui.MainActivity;
import com.talvevik.beep.ui.MemberListActivity;
import com.talvevik.beep.ui.SettingActivity;
import com.talvevik.beep.ui.TimeZoneActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Main screen -> drawer -> setting -> each row, against the server replacement.
 */
public class SettingsTest extends AppTestBase {
	/**
	 * ids[0] is the account and ids[1] the team, created anew before each test.
	 */
	private int[] ids;
	/**
	 * Set by openSettings and read by backToMain and drawerText, so both need openSettings to have
	 * run first.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void signIn() {
		ids = signedInWithTeam("Kitchen");
		// Otherwise the main screen asks for it, and that request is the next started activity.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
	}

	/** Opens the settings from the main screen's drawer, stopping the main screen as the system would. */
	private SettingActivity openSettings() {
		// setup() takes the activity through create, start and resume.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> drawerText(R.id.team_name).equals("Kitchen"));
		main.get().findViewById(R.id.setting).performClick();
		// Pause and stop come before the settings screen is taken, so backToMain's restart and
		// resume follow the lifecycle of returning from settings.
		main.pause().stop();
		SettingActivity s = next(main.get());
		// Waits for the user name row to fill, the sign that the settings have loaded.
		waitFor(() -> value(s, R.id.user_name_row).length() > 0);
		return s;
	}

	private void backToMain(Activity settings) {
		settings.finish();
		main.restart().resume();
	}

	private String drawerText(int id) {
		return ((TextView) main.get().findViewById(R.id.navigation_view).findViewById(id)).getText().toString();
	}

	private static String value(Activity a, int row) {
		return ((TextView) a.findViewById(row).findViewById(R.id.value)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Clicks the row at the position of a RecyclerView in the activity or in a dialog. */
	private static void clickRow(RecyclerView rv, int position) {
		// The holder is null until the RecyclerView has laid out that position.
		waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
		rv.findViewHolderForAdapterPosition(position).itemView.performClick();
		idle();
	}

	/**
	 * The cast fails if the latest dialog is not a MaterialDialog.
	 */
	private static MaterialDialog dialog() {
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The latest dialog is looked up again for each step, so this always acts on whichever
	 * MaterialDialog is on top.
	 */
	private static void enter(String text) {
		dialog().getInputEditText().setText(text);
		dialog().getActionButton(DialogAction.POSITIVE).performClick();
		idle();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void renamingTheUserAndTheTeamShowsInTheDrawer() {
		SettingActivity s = openSettings();
		click(s, R.id.user_name_row);
		MaterialDialog input = dialog();
		// Blank input is refused: the same dialog stays the latest, so it neither closed nor
		// opened another.
		enter("  ");
		assertSame(input, ShadowDialog.getLatestDialog());
		enter("Ann");
		waitFor(() -> value(s, R.id.user_name_row).equals("Ann"));
		click(s, R.id.team_name_row);
		enter("Pantry");
		waitFor(() -> value(s, R.id.team_name_row).equals("Pantry"));
		backToMain(s);
		waitFor(() -> drawerText(R.id.user_name).equals("Ann") && drawerText(R.id.team_name).equals("Pantry"));
	}

	@Test
	public void aSavedTimeZoneShowsInItsRow() {
		SettingActivity s = openSettings();
		// The team was created in UTC, which the row shows as GMT+00:00.
		assertEquals("GMT+00:00", value(s, R.id.timezone_row));
		click(s, R.id.timezone_row);
		TimeZoneActivity tz = next(s);
		// The zones are sorted by offset, so the first lies west of UTC.
		clickRow(tz.findViewById(R.id.recyclerview), 0);
		// Triggers save directly through a fake menu item rather than a toolbar click.
		tz.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.save));
		waitFor(() -> value(s, R.id.timezone_row).startsWith("GMT-"));
	}

	@Test
	public void savedPushHoursComeBackFromTeamInfo() {
		SettingActivity s = openSettings();
		click(s, R.id.push_row);
		AlarmActivity alarm = next(s);
		// Header, switch, header, then hour 0 at 3: hour 1 is at 4.
		clickRow(alarm.findViewById(R.id.recyclerview), 4);
		alarm.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.save));
		// Waits for saving to finish the screen before reopening it.
		waitFor(alarm::isFinishing);
		// The reopened screen takes its hours from team info, so a checked hour 1 shows the save
		// reached the server.
		click(s, R.id.push_row);
		AlarmActivity again = next(s);
		RecyclerView rv = again.findViewById(R.id.recyclerview);
		waitFor(() -> rv.findViewHolderForAdapterPosition(4) != null
				&& ((CheckBox) rv.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.check)).isChecked());
	}

	@Test
	public void backAfterFlippingOnlyThePushSwitchAsksToSave() {
		// Launched on its own, so only the switch changes and no hour does.
		AlarmActivity alarm = launch(AlarmActivity.class);
		alarm.findViewById(R.id.switch_button).performClick();
		alarm.onBackPressed();
		android.app.Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals(alarm.getString(R.string.alarm_save_changes),
				((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		// Back with an unsaved change shows the prompt and leaves the screen open.
		assertFalse(alarm.isFinishing());
	}

	@Test
	public void theSoundSwitchSetsWhatTheScannerReads() {
		SettingActivity s = openSettings();
		SwitchCompat sound = s.findViewById(R.id.sound_row).findViewById(R.id.switch_button);
		assertTrue(sound.isChecked());
		sound.performClick();
		// BarcodeScanActivity plays its sound only while this is true.
		assertFalse(Prefs.getBoolean("sound", true));
		// A fresh SettingActivity reads the stored false.
		SwitchCompat reopened = launch(SettingActivity.class).findViewById(R.id.sound_row).findViewById(R.id.switch_button);
		assertFalse(reopened.isChecked());
	}

	@Test
	public void theExportSharesAnXlsxWithTheItemNames() throws Exception {
		int category = BeepServer.addCategory(ids[1], "Fridge", 3);
		BeepServer.addItem(ids[1], category, "Oat milk", "4001", "2030-01-02");
		SettingActivity s = openSettings();
		click(s, R.id.excel_row);
		Intent[] chooser = new Intent[1];
		// Waits for the share chooser, whose EXTRA_INTENT holds the actual ACTION_SEND.
		waitFor(() -> (chooser[0] = shadowOf(s).getNextStartedActivity()) != null);
		Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// file_paths.xml maps the provider's "files" path to the app's files folder.
		assertEquals("com.talvevik.beep.fileprovider", uri.getAuthority());
		assertTrue(uri.getPath().startsWith("/files/"));
		// substring(7) drops the leading /files/ (7 characters), leaving a name relative to
		// getFilesDir().
		File file = new File(s.getFilesDir(), uri.getPath().substring(7));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// An xlsx is a zip of XML parts, so every entry is appended and the item name is found in
		// whichever part holds it.
		try (ZipFile zip = new ZipFile(file)) {
			for (ZipEntry e : Collections.list(zip.entries())) {
				try (InputStream in = zip.getInputStream(e)) {
					byte[] buf = new byte[8192];
					// read returns -1 at the end of each entry, which ends the loop.
					for (int n; (n = in.read(buf)) > 0; ) xml.write(buf, 0, n);
				}
			}
		}
		assertTrue(xml.toString("UTF-8").contains("Oat milk"));
	}

	/**
	 * Opens the enterprise row's list dialog, picks its second row, which leads to the code input,
	 * and enters the code.
	 */
	private static void joinHarbor(SettingActivity s, String code) {
		click(s, R.id.enterprise_row);
		// Waits until the latest dialog is a MaterialDialog whose items are set.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && dialog().getItems() != null);
		clickRow(dialog().getRecyclerView(), 1);
		enter(code);
	}

	@Test
	public void aWrongEnterpriseCodeIsRefusedAndTheRightOneJoins() {
		SettingActivity s = openSettings();
		joinHarbor(s, "WRONG");
		waitFor(() -> "The join code is wrong".equals(ShadowToast.getTextOfLatestToast()));
		// A refused code leaves the row's value empty.
		assertEquals("", value(s, R.id.enterprise_row));
		joinHarbor(s, "HARBOR77");
		// The right code joins the enterprise, whose name the row then shows.
		waitFor(() -> value(s, R.id.enterprise_row).equals("Harbor Pharmacy Group"));
	}

	@Test
	public void aMembersRoleChangeAndRemovalShowInTheList() {
		int bob = BeepServer.createAccount("kakao", "bob");
		BeepServer.addMember(ids[1], bob, 1);
		SettingActivity s = openSettings();
		click(s, R.id.members_row);
		MemberListActivity list = next(s);
		// The list shows Bob as User followed by his account id.
		String bobName = "User " + bob;
		String viewers = list.getString(R.string.member_role_viewer);
		waitFor(() -> screenText(list).contains(bobName));
		// Before the change, no viewer label is shown.
		assertFalse(screenText(list).contains(viewers));
		RecyclerView rv = list.findViewById(R.id.recyclerview);
		// Admin header, admin, member header, then Bob.
		clickRow(rv, 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		// Item 0 of Bob's menu opened the role dialog, and its third row makes him a viewer.
		clickRow(dialog().getRecyclerView(), 2);
		waitFor(() -> screenText(list).contains(viewers));
		clickRow(rv, 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// Item 1 of the menu removes him once the following confirmation is accepted.
		idle();
		confirm();
		waitFor(() -> !screenText(list).contains(bobName));
	}

	@Test
	public void aRestoredItemShowsAgainOnTheMainScreen() throws Exception {
		int category = BeepServer.addCategory(ids[1], "Fridge", 3);
		int item = BeepServer.addItem(ids[1], category, "Yogurt", "4002", "2030-01-02");
		// Deleted through the app's API before any screen opens, so Yogurt starts among the
		// deleted items.
		API.service.deleteItems(ids[1], "[" + item + "]").execute();
		SettingActivity s = openSettings();
		// main, set by openSettings, is the main screen still behind the settings.
		assertFalse(screenText(main.get()).contains("Yogurt"));
		click(s, R.id.deleted_row);
		DeletedActivity deleted = next(s);
		// Row 0 is the only deleted item; confirming restores it and drops it from this list.
		clickRow(deleted.findViewById(R.id.recyclerview), 0);
		confirm();
		waitFor(() -> !screenText(deleted).contains("Yogurt"));
		deleted.finish();
		// Returning brings the main screen back, and the restored item shows in its list.
		backToMain(s);
		waitFor(() -> screenText(main.get()).contains("Yogurt"));
	}

	private static void assertLoginNext(Activity from) {
		Intent[] next = new Intent[1];
		// Polls until some activity has been started.
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
		// The stored session is cleared as well.
		assertNull(GlobalData.getSession());
	}

	@Test
	public void loggingOutEndsOnTheLoginScreen() {
		SettingActivity s = openSettings();
		click(s, R.id.logout_row);
		assertLoginNext(s);
	}

	@Test
	public void deletingTheAccountEndsOnTheLoginScreen() {
		SettingActivity s = openSettings();
		click(s, R.id.delete_account_row);
		// Deleting the account asks for confirmation first.
		confirm();
		assertLoginNext(s);
		// The server no longer knows the login, so it would make a new account.
		assertNotEquals(ids[0], BeepServer.createAccount("kakao", "token-Kitchen"));
	}
}
