/*
 * Drives the sell tab's offer form. It covers the address from the device geocoder or, when that
 * fails, from a web lookup; login before sending; photos from the gallery or the camera, paged and
 * removed; and the required-field checks. DeviceGeocoder shadows Geocoder and answers with found
 * or throws. MediaStoreProvider maps file paths to image uris and back. Before each test the
 * geocoder is set to fail and a fresh provider is registered. openSellTab then fills a and form,
 * which the helpers use. Photos are real encoded bitmaps written to files, so decoding runs as on
 * a device.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStubServer;
import at.evterel.baudeal.login.LoginDialog;

/** Photos are decoded and written for real, as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SellTest.DeviceGeocoder.class)
public class SellTest extends AppTestBase {

	/** The phone's geocoder service: its answer, or none when null (it then fails as without a service). */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static, so a test can set it before the form asks. It is reset to null before every
		 * test.
		 */
		static List<Address> found;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
			if (found == null) {
				throw new IOException("Service not Available");
			}
			// The same list for any position and any max.
			return found;
		}
	}

	/** The phone's media store: its pictures' files, and the files it is told of before a camera writes them. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * A path's index here plus one is its uri's id. For example, the first file added gets id
		 * 1.
		 */
		final List<String> files = new ArrayList<String>();

		Uri add(String path) {
			files.add(path);
			// For example, after the second add the uri ends in 2, and query subtracts 1 to find
			// the path again.
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(arg));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The row has one value, so MatrixCursor's addRow throws unless the projection names
			// exactly one column.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { files.get((int) ContentUris.parseId(uri) - 1) });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private MediaStoreProvider media;
	private AngebotActivity a;
	private View form;

	@Before
	public void noGeocoderService() {
		// Each test also gets a new provider under the media store's authority, so no file from an
		// earlier test can be found through it.
		DeviceGeocoder.found = null;
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	private void openSellTab() {
		a = startApp();
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(1));
		// The sell tab's fragment is tagged "Tab1", and its view exists only once it is created,
		// hence both checks.
		waitFor("sell form", () -> a.getSupportFragmentManager().findFragmentByTag("Tab1") != null
				&& a.getSupportFragmentManager().findFragmentByTag("Tab1").getView() != null);
		form = a.getSupportFragmentManager().findFragmentByTag("Tab1").getView();
	}

	private TextView field(int id) {
		return (TextView) form.findViewById(id);
	}

	private void choose(int spinner, String item) {
		int i = position(spinner, item);
		if (i < 0) {
			throw new AssertionError(item + " not in the spinner");
		}
		((Spinner) form.findViewById(spinner)).setSelection(i);
		waitFor(item + " selected", () -> true);
	}

	/** The item's position in the spinner, or -1. */
	private int position(int spinner, String item) {
		Spinner s = (Spinner) form.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			// The first matching position wins.
			if (s.getItemAtPosition(i).equals(item)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the photo and picks the chooser's entry; returns the intent the app started. */
	private IntentForResult photoChooser(int item) {
		// Tapping the photo opens a list: 0 the gallery, 1 the camera, 2 removing the photo shown.
		form.findViewById(R.id.imageView).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Removing starts no activity, so the result is then null.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private void write(int color, Bitmap.CompressFormat format, OutputStream out) throws IOException {
		// larger than the upload size, as a phone's pictures are, so the app scales it
		Bitmap b = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		// Quality 90 matters only for JPEG. PNG ignores it.
		b.compress(format, 90, out);
		out.close();
	}

	/** The gallery app: the user picks a picture that the media store holds. */
	private void pickFromGallery(int color) throws IOException {
		IntentForResult started = photoChooser(0);
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		// The colour is part of the name, so each colour gets its own file.
		File f = new File(a.getFilesDir(), "bild" + color + ".png");
		write(color, Bitmap.CompressFormat.PNG, new FileOutputStream(f));
		// The result carries the provider's uri for the file, as a gallery's answer would.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(media.add(f.getPath())));
	}

	/** The camera app: takes a few seconds, writes the photo where it was asked to. */
	private void takePhoto(int color) throws Exception {
		// Waiting for a new second before, during and after the camera step keeps this photo's
		// file name apart from its neighbours'.
		nextSecond();
		IntentForResult started = photoChooser(1);
		// The output uri is one the provider handed out, so its id finds the path the camera must
		// write.
		Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Three seconds of main looper time pass while the camera works.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		nextSecond();
		write(color, Bitmap.CompressFormat.JPEG, new FileOutputStream(media.files.get((int) ContentUris.parseId(out) - 1)));
		// The camera answers with no data intent; the photo is only in the file that was asked
		// for.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		nextSecond();
	}

	/** The app names its photo files by the second of the clock: a user's steps lie seconds apart. */
	private static void nextSecond() throws InterruptedException {
		long now = System.currentTimeMillis() / 1000;
		// Polls every 20 ms until the whole-second part changes, which takes at most about a
		// second.
		while (System.currentTimeMillis() / 1000 == now) {
			Thread.sleep(20);
		}
	}

	/** The pager dots under the photo: "o" the one shown, "-" the others. */
	private String dots() {
		LinearLayout p = (LinearLayout) form.findViewById(R.id.pagerContainer);
		String dots = "";
		for (int i = 0; i < p.getChildCount(); i++) {
			// drawables of one resource share its constant state
			boolean shown = p.getChildAt(i).getBackground().getConstantState() == a.getResources()
					.getDrawable(R.drawable.pager).getConstantState();
			// For example, "--o" means three photos with the third shown.
			dots += shown ? "o" : "-";
		}
		return dots;
	}

	/** Taps send and returns the message of the dialog it opens, closing that. */
	private String send() {
		form.findViewById(R.id.sendBtn).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is dismissed before returning, so the next send's dialog becomes the latest
		// one.
		assertTrue(d.isShowing());
		d.dismiss();
		return shadowOf(d).getMessage().toString();
	}

	private void swipe(View v, float fromX, float toX) {
		// Events at 0 and 10 ms, at the same height. From 100 to 300 drags right.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void sellOfferWithPhotosAndGpsAddressAfterLogin() throws Exception {
		openSellTab();
		// the device has no geocoder service: the form opens with the web geocoder's address
		waitFor("address of the position", () -> field(R.id.street).getText().toString().equals("Stephansplatz 3"));
		field(R.id.editTitleTxt).setText("weg damit");
		// Clearing empties the address too, not only the typed fields.
		form.findViewById(R.id.clearBtn).performClick();
		assertEquals("", field(R.id.editTitleTxt).getText().toString());
		assertEquals("", field(R.id.street).getText().toString());

		// nobody logged in: sending asks for the login first
		form.findViewById(R.id.sendBtn).performClick();
		// Here the login dialog opens directly, with no question before it.
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof LoginDialog);
		((TextView) login.findViewById(R.id.username)).setText("privat");
		((TextView) login.findViewById(R.id.password)).setText("privat123");
		login.findViewById(R.id.loginBtn).performClick();
		waitFor("logged in", () -> !login.isShowing());

		// After three photos the last one added is shown.
		pickFromGallery(0xff3366cc);
		takePhoto(0xff33aa33);
		pickFromGallery(0xffcc3333);
		assertEquals("--o", dots());
		// Dragging right shows the previous photo.
		swipe(form.findViewById(R.id.imageView), 100, 300);
		assertEquals("-o-", dots());
		photoChooser(2); // "Entfernen" drops the photo shown, the next one shows
		// Two photos remain; the former third is now at index 1 and is shown.
		assertEquals("-o", dots());

		field(R.id.editTitleTxt).setText("Schubkarre für den Garten");
		field(R.id.editDescriptionTxt).setText("Verzinkt, Luftreifen.");
		field(R.id.editPriceTxt).setText("45");
		// Garten is sent as category 7.
		choose(R.id.categorySpinner, "Garten");
		// Country and region chosen by hand here are replaced by the GPS address.
		choose(R.id.countrySpinner, "Deutschland");
		choose(R.id.regionSpinner, "Bayern");

		form.findViewById(R.id.locationBtn).performClick();
		// The location arrives after the tap, as a GPS fix would.
		setDeviceLocation(LAT, LON);
		waitFor("address from GPS", () -> field(R.id.street).getText().toString().equals("Stephansplatz 3"));
		assertEquals("1010", field(R.id.cityID).getText().toString());
		// The region follows the found address, not the earlier hand choice.
		assertEquals("Wien", ((Spinner) form.findViewById(R.id.regionSpinner)).getSelectedItem());

		form.findViewById(R.id.sendBtn).performClick();
		waitFor("server answer", () -> "Ihr Angebot wurde angelegt.".equals(ShadowToast.getTextOfLatestToast()));
		// A successful send empties both the fields and the photos.
		assertEquals("", field(R.id.editTitleTxt).getText().toString());
		assertEquals("", dots());
		// The new offer is the last one in the stub's list.
		Map<String, String> o = ApiStubServer.offers().get(ApiStubServer.offers().size() - 1);
		assertEquals("Schubkarre für den Garten", o.get("title"));
		assertEquals("privat", o.get("owner"));
		assertEquals("7", o.get("category"));
		// at rather than Deutschland, because the GPS address replaced the country chosen by hand.
		assertEquals("at", o.get("country"));
		assertEquals("W", o.get("province"));
		assertEquals("1010", o.get("zip"));
		// Two images, since the removed photo is not uploaded.
		assertEquals("2", o.get("images"));
	}

	@Test
	public void deviceGeocoderFillsTheAddress() {
		Address found = new Address(Locale.GERMANY);
		found.setCountryName("Österreich");
		found.setThoroughfare("Graben");
		// The street shows as "Graben 12": the thoroughfare followed by the leading digits of the
		// feature name.
		found.setFeatureName("12a");
		found.setLocality("Wien");
		found.setPostalCode("1010");
		DeviceGeocoder.found = Collections.singletonList(found);
		openSellTab();
		// Asserted right after opening, with no wait.
		assertEquals("Graben 12", field(R.id.street).getText().toString());
		assertEquals("1010", field(R.id.cityID).getText().toString());
		assertEquals("Wien", field(R.id.city).getText().toString());
		assertEquals("Österreich", ((Spinner) form.findViewById(R.id.countrySpinner)).getSelectedItem());
		assertEquals(a.getString(R.string.sell_location_found), field(R.id.locationTxt).getText().toString());
		// The regions of the found country load afterwards, so they are waited for.
		waitFor("regions of Österreich", () -> position(R.id.regionSpinner, "Wien") >= 0);

		// the web geocoder finds the country already chosen: the user's next choice still gets its regions
		DeviceGeocoder.found = null;
		form.findViewById(R.id.locationBtn).performClick();
		setDeviceLocation(LAT, LON);
		waitFor("address from GPS", () -> field(R.id.street).getText().toString().equals("Stephansplatz 3"));
		// The web lookup picked the country already selected. A different choice afterwards must
		// still load that country's regions.
		choose(R.id.countrySpinner, "Deutschland");
		waitFor("regions of Deutschland", () -> position(R.id.regionSpinner, "Bayern") >= 0);
	}

	@Test
	public void eachDecodedPhotoGetsOneDot() throws Exception {
		openSellTab();
		IntentForResult started = photoChooser(1);
		Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera's output file gets text instead of an image, so decoding it fails.
		write("kein Foto", media.files.get((int) ContentUris.parseId(out) - 1));
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		started = photoChooser(0);
		File f = new File(a.getFilesDir(), "kaputt.png");
		// The gallery's file is text as well.
		write("kein Bild", f.getPath());
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(media.add(f.getPath())));
		// Neither file decodes, so no dot is added.
		assertEquals("", dots());

		pickFromGallery(0xff3366cc);
		// back from the gallery, then screen off and on
		for (int i = 0; i < 2; i++) {
			new Instrumentation().callActivityOnPause(a);
			new Instrumentation().callActivityOnResume(a);
			// Each pause and resume waits until the fragment is resumed again.
			waitFor("form resumed", () -> a.getSupportFragmentManager().findFragmentByTag("Tab1").isResumed());
		}
		// Still one dot: resuming must not add the picked photo again.
		assertEquals("o", dots());
	}

	private static void write(String text, String path) throws IOException {
		OutputStream o = new FileOutputStream(path);
		o.write(text.getBytes("UTF-8"));
		o.close();
	}

	@Test
	public void eachMissingRequiredFieldGivesTheDialog() throws Exception {
		openSellTab();
		login(a, "privat", "privat123");
		// Every missing or wrong field gives this same message.
		String missing = a.getString(R.string.sell_wrong_input);
		field(R.id.editTitleTxt).setText("Leiter");
		field(R.id.editDescriptionTxt).setText("Alu, 3 m");
		field(R.id.editPriceTxt).setText("30");
		// Title, description and price are set, but there is no photo yet.
		assertEquals("no photo", missing, send());
		pickFromGallery(0xff3366cc);
		field(R.id.editTitleTxt).setText("");
		assertEquals("no title", missing, send());
		field(R.id.editTitleTxt).setText("Leiter");
		field(R.id.editDescriptionTxt).setText("");
		assertEquals("no description", missing, send());
		field(R.id.editDescriptionTxt).setText("Alu, 3 m");
		field(R.id.editPriceTxt).setText("30,5");
		// In this form a comma in the price counts as wrong input.
		assertEquals("a price with a comma", missing, send());
		field(R.id.editPriceTxt).setText("");
		assertEquals("no price", missing, send());
		field(R.id.editPriceTxt).setText("30");
		assertEquals("no category", missing, send());
		choose(R.id.categorySpinner, "Garten");
		// Waiting for the address first keeps it from arriving later and setting the country
		// again.
		waitFor("address of the position", () -> field(R.id.street).getText().toString().equals("Stephansplatz 3"));
		// Choosing the prompt entry counts as no country.
		choose(R.id.countrySpinner, a.getString(R.string.choose_country));
		assertEquals("no country", missing, send());
		// Nothing was sent: the stub still holds only its 7 seeded offers.
		assertEquals(7, ApiStubServer.offers().size());
	}
}
