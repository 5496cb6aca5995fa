/*
 * Drives the category screens end to end under Robolectric against the test server. Each test
 * signs in with a team, sometimes seeds categories on the server, and opens CategoryActivity
 * directly or from the main screen. It then works the screen's dialogs and rows through the
 * private helpers: enterName fills and confirms the latest MaterialDialog, row finds a list child
 * by the exact text of one of its text views, and drawer reads the main screen's category rows.
 * Checks wait on screen text, toasts or GlobalData's categories, because server replies arrive on
 * other threads.
 */
package com.talvevik.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talvevik.beep.server.BeepServer;
import com.talvevik.beep.ui.CategoryActivity;
import com.talvevik.beep.ui.CategoryEditActivity;
import com.talvevik.beep.ui.MainActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CategoryTest extends AppTestBase {
	/** Types the name into the open name dialog and presses OK. */
	private static void enterName(String name) {
		// Takes whichever dialog was shown last, so the caller must have just opened the name
		// dialog; the cast fails if another kind of dialog is the latest.
		MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
		d.getInputEditText().setText(name);
		d.getActionButton(DialogAction.POSITIVE).performClick();
		// Runs the posted work from the click before the caller looks at the dialog or the screen.
		idle();
	}

	/** The list row (or day row) whose text view with this id reads text. */
	private static View row(Activity a, int id, String text) {
		RecyclerView list = a.findViewById(R.id.recyclerview);
		// Only the RecyclerView's laid-out children are searched, so a row scrolled off the screen
		// is not found and the method throws.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(id);
			// Returns the row rather than its text view, so callers can click the row itself or
			// find one of its buttons.
			if (t != null && t.getText().toString().equals(text)) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	/** The titles of the drawer's rows, one a line. */
	private static String drawer(MainActivity main) {
		ViewGroup rows = main.findViewById(R.id.category_container);
		StringBuilder s = new StringBuilder();
		// Every child of the container must have a R.id.title text view; the titles are joined
		// with a newline after each, so drawer's result ends with a newline.
		for (int i = 0; i < rows.getChildCount(); i++) {
			s.append(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText()).append('\n');
		}
		return s.toString();
	}

	@Test
	public void categoriesAddedAndMovedShowInTheDrawerInTheNewOrder() {
		signedInWithTeam("Kitchen");
		MainActivity main = launch(MainActivity.class);
		waitFor(() -> screenText(main).contains("Kitchen"));
		main.findViewById(R.id.edit_category).performClick();
		// Waits for the started activity that has a component and builds it from that intent.
		CategoryActivity categories = next(main);
		for (String name : new String[]{"Fridge", "Pantry"}) {
			categories.onOptionsItemSelected(new RoboMenuItem(R.id.add));
			enterName(name);
			// Waits for each name to show before adding the next, so Fridge is listed before
			// Pantry.
			waitFor(() -> screenText(categories).contains(name));
		}
		// Pressing up on Pantry, the second row, moves it above Fridge; (?s) lets .* cross the
		// newlines that screenText puts between views.
		row(categories, R.id.name, "Pantry").findViewById(R.id.up).performClick();
		waitFor(() -> screenText(categories).matches("(?s).*Pantry.*Fridge.*"));

		// A second main screen is built, so its drawer is filled after the move; endsWith ignores
		// any rows above the categories.
		MainActivity again = launch(MainActivity.class);
		waitFor(() -> drawer(again).endsWith("- Pantry (0)\n- Fridge (0)\n"));
	}

	@Test
	public void theEditScreenOpenedFromTheListSavesADayOffset() {
		int team = signedInWithTeam("Kitchen")[1];
		// The last argument is the alert offset in days, which the list shows as "Alert 7 days
		// before expiry".
		BeepServer.addCategory(team, "Fridge", 7);
		CategoryActivity categories = launch(CategoryActivity.class);
		waitFor(() -> screenText(categories).contains("Alert 7 days before expiry"));
		row(categories, R.id.name, "Fridge").performClick();
		CategoryEditActivity edit = next(categories);
		// The edit screen's day rows are found by their title; picking "3 days before" and saving
		// should turn the offset from 7 into 3.
		row(edit, R.id.title, "3 days before").performClick();
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		// Fridge is the team's only category, so it is at index 0.
		waitFor(() -> GlobalData.getCategories().get(0).push_day_offset == 3);
	}

	@Test
	public void renameAndDeleteChangeTheList() {
		int team = signedInWithTeam("Kitchen")[1];
		BeepServer.addCategory(team, "Fridge", 7);
		BeepServer.addCategory(team, "Pantry", 5);
		CategoryActivity categories = launch(CategoryActivity.class);
		waitFor(() -> screenText(categories).contains("Pantry"));

		row(categories, R.id.name, "Pantry").findViewById(R.id.more).performClick();
		// The row's more button opens an AlertDialog list; position 0 is the rename entry, which
		// opens the name dialog that enterName fills.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		menu.performItemClick(null, 0, 0);
		enterName("Cellar");
		waitFor(() -> screenText(categories).contains("Cellar"));
		// The rename keeps the offset: the renamed category, second at index 1, still has 5.
		assertEquals(5, (int) GlobalData.getCategories().get(1).push_day_offset);

		row(categories, R.id.name, "Fridge").findViewById(R.id.more).performClick();
		menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Position 1 opens a confirmation dialog instead of the name dialog.
		menu.performItemClick(null, 1, 1);
		// Lets that dialog show before getLatestDialog is read.
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !screenText(categories).contains("Fridge"));
	}

	@Test
	public void aBlankNameSendsNothing() {
		signedInWithTeam("Kitchen");
		CategoryActivity categories = launch(CategoryActivity.class);
		categories.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		Dialog nameDialog = ShadowDialog.getLatestDialog();
		// A name of only spaces counts as blank.
		enterName("  ");
		// No dialog came after the name dialog, so the blank name led nowhere.
		assertSame(nameDialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aRefusedChangeShowsTheServersMessage() {
		int team = signedInWithTeam("Kitchen")[1];
		BeepServer.addCategory(team, "Fridge", 7);
		BeepServer.addCategory(team, "Pantry", 7);
		CategoryActivity categories = launch(CategoryActivity.class);
		waitFor(() -> screenText(categories).contains("Pantry"));
		// The server forgets the session, as when it expires.
		BeepServer.reset();
		// The move is sent with a session the server no longer knows, and the refusal's text must
		// reach a toast.
		row(categories, R.id.name, "Pantry").findViewById(R.id.up).performClick();
		waitFor(() -> "Please sign in again".equals(ShadowToast.getTextOfLatestToast()));
	}
}
