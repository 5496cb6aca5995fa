/*
 * Covers adding, editing, deleting and searching food items through the app's screens against the
 * test server. kitchen stores the team and its Fridge category in fields that later steps use;
 * load fills GlobalData's items for screens launched directly; inDays builds ISO dates relative to
 * today; date reads a form's date field by index; clickRow clicks a list row by item name. The
 * camera test swaps Fresco's pipeline for one that runs on the JVM and records every bitmap it
 * decodes and releases.
 */
package com.talvevik.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.talvevik.beep.model.Item;
import com.talvevik.beep.server.BeepServer;
import com.talvevik.beep.ui.AddItemActivity;
import com.talvevik.beep.ui.BarcodeScanActivity;
import com.talvevik.beep.ui.CameraScanActivity;
import com.talvevik.beep.ui.DeletedActivity;
import com.talvevik.beep.ui.EditItemActivity;
import com.talvevik.beep.ui.MainActivity;
import com.talvevik.beep.ui.SearchActivity;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class ItemsTest extends AppTestBase {
	/**
	 * Set by kitchen(); both stay 0 until it runs.
	 */
	private int team;
	private int fridge;

	/** A signed-in team with the category Fridge, which warns 7 days ahead. */
	private void kitchen() {
		team = signedInWithTeam("Kitchen")[1];
		fridge = BeepServer.addCategory(team, "Fridge", 7);
	}

	private static void load() {
		// Returns only once getItems is no longer null.
		GlobalData.load();
		waitFor(() -> GlobalData.getItems() != null);
	}

	private static String inDays(int days) {
		// LocalDate.toString gives yyyy-MM-dd, the same form the date fields show.
		return LocalDate.now().plusDays(days).toString();
	}

	private static TextView date(Activity a, int i) {
		// The dates container's children are the date fields in order, the first at index 0; each
		// must be a TextView.
		return (TextView) ((ViewGroup) a.findViewById(R.id.dates)).getChildAt(i);
	}

	/** Clicks the list row that shows the item name. */
	private static void clickRow(Activity a, String name) {
		RecyclerView list = a.findViewById(R.id.recyclerview);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.item_name);
			if (t != null && t.getText().toString().equals(name)) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void aManualBarcodeTheTeamHasAddsOneItemPerDate() {
		kitchen();
		// The team already has Milk with barcode 8801, so entering that barcode fills in the name.
		BeepServer.addItem(team, fridge, "Milk", "8801", inDays(30));
		// Text entry for dates, so the date fields can be typed into.
		GlobalData.saveExpInputMethod(GlobalData.EXP_INPUT_TEXT);
		MainActivity main = launch(MainActivity.class);
		waitFor(() -> screenText(main).contains("30 days left"));

		main.findViewById(R.id.fab).performClick();
		BarcodeScanActivity scan = next(main);
		scan.onOptionsItemSelected(new RoboMenuItem(R.id.action_barcode_text));
		// The manual barcode entry opens a MaterialDialog with a text field.
		MaterialDialog manual = (MaterialDialog) ShadowDialog.getLatestDialog();
		manual.getInputEditText().setText("8801");
		manual.getActionButton(DialogAction.POSITIVE).performClick();
		AddItemActivity add = next(scan);
		assertEquals("Milk", ((EditText) add.findViewById(R.id.name)).getText().toString());

		date(add, 0).setText("20181103");
		// Eight typed digits become 2018-11-03; a date in the past, so that item later shows as
		// Expired.
		assertEquals("2018-11-03", date(add, 0).getText().toString());
		// Adds a second date field at index 1; each date becomes its own item.
		add.findViewById(R.id.add_date).performClick();
		date(add, 1).setText(inDays(3));
		add.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		// Each round moves the clock 100 ms, so work the save posts with a delay can run before
		// the screen finishes.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return add.isFinishing();
		});
		// The finished form hands RESULT_OK back to the main screen.
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		waitFor(() -> screenText(main).contains("Expired") && screenText(main).contains("3 days left"));
	}

	@Test
	public void anEmptyNameSendsNothingAndARefusalKeepsTheForm() {
		kitchen();
		load();
		GlobalData.saveExpInputMethod(GlobalData.EXP_INPUT_TEXT);
		// The category-id extra puts the form in Fridge.
		AddItemActivity add = launch(AddItemActivity.class, new Intent().putExtra("category-id", fridge));
		date(add, 0).setText(inDays(3));
		add.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		// With a date but no name, saving stops at a toast and shows no dialog.
		assertEquals("Enter the item's name.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		((EditText) add.findViewById(R.id.name)).setText("Soup");
		// The server forgets the session, so the next save is refused.
		BeepServer.reset();
		add.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		waitFor(() -> "Please sign in again".equals(ShadowToast.getTextOfLatestToast()));
		// The refused form stays open with what was typed.
		assertFalse(add.isFinishing());
	}

	@Test
	public void aCameraPhotoWithAPickedDateAddsAnItemWithoutBarcode() throws Exception {
		kitchen();
		load();
		// Fresco's native memory and transcoder are not on the JVM, and Robolectric's decoder does
		// not reuse the bitmap Fresco hands it: Java memory and transcoder, and a plain decoder.
		Application app = RuntimeEnvironment.getApplication();
		// The decoder runs on Fresco's threads while the test reads on the main thread, so the
		// lists must allow that.
		List<Bitmap> decoded = new CopyOnWriteArrayList<>();
		List<Bitmap> released = new CopyOnWriteArrayList<>();
		Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
				.setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
				.setImageDecoder((image, length, quality, options) -> {
					Bitmap bitmap = BitmapFactory.decodeStream(image.getInputStream());
					decoded.add(bitmap);
					// Releasing the wrapped bitmap adds it to released; 0 is the rotation.
					return new CloseableStaticBitmap(bitmap, released::add, quality, 0);
				}).build());
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// A fake camera app, so a lookup for ACTION_IMAGE_CAPTURE finds an activity.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		shadowOf(app.getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

		CameraScanActivity scan = launch(CameraScanActivity.class,
				new Intent().putExtra(BarcodeScanActivity.EXTRA_CATEGORY_ID, fridge));
		// The scan screen opens a list dialog; picking position 1, "Camera", starts the capture
		// intent.
		MaterialDialog popup = (MaterialDialog) ShadowDialog.getLatestDialog();
		popup.onItemSelected(popup, new View(scan), 1, "Camera", false);
		Intent shot = shadowOf(scan).getNextStartedActivity();
		// The app has already made a file in its pictures folder; the test writes an 8×8 black
		// JPEG into the first file found, as a camera would.
		File[] files = scan.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", files[0]);
		// The capture then returns RESULT_OK without data, so the app must read the photo from
		// that file.
		shadowOf(scan).receiveResult(shot, Activity.RESULT_OK, null);

		AddItemActivity add = next(scan);
		// The scan screen finishes once it has started the form.
		assertTrue(scan.isFinishing());
		((EditText) add.findViewById(R.id.name)).setText("Soup");
		date(add, 0).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so (2030, 0, 15) is 2030-01-15, as asserted below.
		picker.updateDate(2030, 0, 15);
		// Same as pressing the dialog's OK button.
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		add.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		// Waits for the saved item to reach GlobalData.
		waitFor(() -> GlobalData.getItems().size() == 1);
		Item soup = GlobalData.getItems().get(0);
		assertEquals("Soup", soup.name);
		assertEquals("2030-01-15", soup.expiration);
		// An item added from a photo stores an empty barcode.
		assertEquals("", soup.barcode);
		// The photo URL starts with the upload address held in the beep.upload system property.
		assertTrue(soup.photo_url.startsWith(System.getProperty("beep.upload")));
		// The resized photo, decoded first, is let go once the cache drops it.
		Fresco.getImagePipeline().clearMemoryCaches();
		// The first decoded bitmap, the resized photo, is among the released ones.
		assertTrue(released.contains(decoded.get(0)));
	}

	@Test
	public void renamingAndMovingAnItemShowsOnTheMainScreen() {
		kitchen();
		// Pantry comes after Fridge, so it is the spinner's position 1 below.
		int pantry = BeepServer.addCategory(team, "Pantry", 7);
		// Two Milk items with one barcode, 10 and 20 days out.
		BeepServer.addItem(team, fridge, "Milk", "8801", inDays(10));
		BeepServer.addItem(team, fridge, "Milk", "8801", inDays(20));
		MainActivity main = launch(MainActivity.class);
		waitFor(() -> screenText(main).contains("10 days left"));

		// Clicks the first row named Milk.
		clickRow(main, "Milk");
		EditItemActivity edit = next(main);
		((EditText) edit.findViewById(R.id.name)).setText("Oat milk");
		((Spinner) edit.findViewById(R.id.category)).setSelection(1);
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		// The other item with the barcode takes the new name too.
		waitFor(() -> screenText(main).contains("Pantry") && !screenText(main).contains("Milk"));
		// The edit screen closes after the save.
		assertTrue(edit.isFinishing());
	}

	@Test
	public void deletingAnItemPutsItInTheDeletedList() throws Exception {
		kitchen();
		int milk = BeepServer.addItem(team, fridge, "Milk", "8801", inDays(10));
		// A second item with no name, deleted straight through the API with ids written as a list
		// such as "[12]".
		int nameless = BeepServer.addItem(team, fridge, null, "8802", inDays(10));
		API.service.deleteItems(team, "[" + nameless + "]").execute();
		// Loads items after that delete, so the edit screen finds Milk by its id.
		load();
		EditItemActivity edit = launch(EditItemActivity.class, new Intent().putExtra("item-id", milk));
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.item_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(edit::isFinishing);
		// The deleted list should show both Milk and the nameless item.
		DeletedActivity deleted = launch(DeletedActivity.class);
		waitFor(() -> screenText(deleted).contains("Milk"));
		// The keyword passes over the item without a name.
		((EditText) deleted.findViewById(R.id.search_edit)).setText("Mil");
		// Only Milk matches "Mil", so one row is left.
		assertEquals(1, ((RecyclerView) deleted.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
	}

	@Test
	public void searchListsTheItemsMatchingAWordOrAReturnedBarcode() {
		kitchen();
		BeepServer.addItem(team, fridge, "Milk", "111", inDays(10));
		int oat = BeepServer.addItem(team, fridge, "Oat drink", "222", inDays(10));
		BeepServer.addItem(team, fridge, "Bread", "333", inDays(10));
		MainActivity main = launch(MainActivity.class);
		waitFor(() -> screenText(main).contains("10 days left"));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
		SearchActivity search = next(main);

		((EditText) search.findViewById(R.id.search_edit)).setText("drink");
		// Typing a word lists matching names: "drink" finds Oat drink and not Milk.
		waitFor(() -> screenText(search).contains("Oat drink"));
		assertFalse(screenText(search).contains("Milk"));

		search.findViewById(R.id.barcode).performClick();
		// The barcode button starts the scan screen for a result, in search mode.
		ShadowActivity.IntentForResult scan = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(BarcodeScanActivity.ITEM_MODE_SEARCH, scan.intent.getIntExtra(BarcodeScanActivity.EXTRA_MODE, -1));
		// The scan returns 333, the barcode of Bread.
		shadowOf(search).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra(BarcodeScanActivity.EXTRA_BARCODE, "333"));
		// The barcode result replaces the word search: Bread shows, Oat drink does not.
		waitFor(() -> screenText(search).contains("Bread") && !screenText(search).contains("Oat drink"));

		clickRow(search, "Bread");
		// A search result opens the edit screen.
		assertTrue(next(search) instanceof EditItemActivity);
	}
}
