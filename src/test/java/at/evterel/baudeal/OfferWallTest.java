/*
 * Tests the offer wall on tab 0. It covers tiles in three columns with images and prices, the
 * distance label while scrolling, and loading more at the bottom. It also covers reloading on
 * pull-down, the no-GPS dialog and its retry, search, and the side menu category filter. tiles()
 * reads the wall back by collecting the three columns' children in column order, and product()
 * maps each tile to its offer through getPos. One test points ApiStubServer at an enlarged seed
 * through the apistub.seed property, which is cleared after every test.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStubServer;
import at.evterel.baudeal.models.Product;
import at.evterel.baudeal.view.OfferWallImageView;

public class OfferWallTest extends AppTestBase {

	@After
	public void defaultSeed() {
		// Clearing the property keeps later tests from using the enlarged seed.
		System.clearProperty("apistub.seed");
	}

	@Test
	public void wallShowsNearbyOffersInColumnsLoadsMoreOnScrollAndRefreshesOnPullDown() throws Exception {
		// Three copies of each seed offer make the wall longer than one batch and one screen.
		seedOfferCopies(3);
		AngebotActivity a = startApp();
		Tab0Fragment t = tab0(a);
		int batch = t.imagesPerLoad;
		// The batch size comes from the fragment, so the expected count follows any change to
		// imagesPerLoad.
		waitFor("first batch with images", () -> !t.loading && tiles(t).size() == batch);
		Map<String, String> prices = new HashMap<String, String>();
		for (OfferWallImageView tile : tiles(t)) {
			assertNotNull(tile.getImageView().getDrawable());
			prices.put(product(a, tile).getName(), ((TextView) tile.findViewById(R.id.preis)).getText().toString());
		}
		// A free offer shows the "free" string; the others show "€ " and two decimals, for example
		// "€ 85.00".
		assertEquals(a.getString(R.string.free), prices.get("Restholz zu verschenken"));
		assertEquals("€ 85.00", prices.get("Bohrhammer, wenig benutzt"));
		for (int c : new int[] { R.id.column1, R.id.column2, R.id.column3 }) {
			assertTrue(((ViewGroup) t.getView().findViewById(c)).getChildCount() > 0);
		}
		// The first offer in the product context is the nearest one.
		assertEquals("Fliesen 30x60, 12 m²", a.getProductContext().getOfferWallProducts().get(0).getName());

		ScrollView wall = (ScrollView) t.getView().findViewById(R.id.offerScroll);
		// Scrolling past pixelAboveTop and then moving shows the distance label for the offers
		// reached, here 130 m.
		wall.scrollTo(0, t.pixelAboveTop + 10);
		touch(wall, MotionEvent.ACTION_MOVE);
		assertEquals("Angebote im Umkreis von 130 m", t.distance.getText().toString());
		assertEquals(View.VISIBLE, t.distance.getVisibility());

		wall.scrollTo(0, wall.getChildAt(0).getHeight());
		// Reaching the bottom loads the next batch. The count is capped at 21 because the three
		// copies of the 7 seed offers give 21 in all.
		waitFor("next batch", () -> !t.loading && tiles(t).size() == Math.min(2 * batch, 21));

		wall.scrollTo(0, 0);
		// At the top, releasing the touch counts as a pull-down, and the wall reloads from its
		// start back to one batch.
		touch(wall, MotionEvent.ACTION_UP);
		waitFor("wall reloaded from its start", () -> !t.loading && tiles(t).size() == batch);
	}

	@Test
	public void noPositionShowsNoGpsDialogWhoseButtonRetries() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AngebotActivity a = startApp();
		// With GPS off, the wall still loads, but its offers carry no distance.
		assertNull(a.getProductContext().getOfferWallProducts().get(0).getDistance());
		AlertDialog noGps = dialogTitled(a.getString(R.string.offerwall_nogps_title));
		assertTrue(noGps.isShowing());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS is turned back on before the negative button is pressed, so its retry can get a
		// position.
		noGps.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs the retry posted by the button before the position is set.
		ShadowLooper.idleMainLooper();
		setDeviceLocation(LAT, LON);
		waitFor("wall reloaded near the position", () -> !a.getProductContext().getOfferWallProducts().isEmpty()
				&& a.getProductContext().getOfferWallProducts().get(0).getDistance() != null);
		assertEquals("Standort konnte gefunden werden", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchFiltersByNameOrDescriptionAndEmptyFieldRestoresWall() {
		AngebotActivity a = startApp();
		Tab0Fragment t = tab0(a);
		waitFor("wall", () -> !t.loading && tiles(t).size() == 7);
		EditText field = (EditText) t.getView().findViewById(R.id.searchTxt);
		View button = t.getView().findViewById(R.id.searchBtn);
		View nothing = t.getView().findViewById(R.id.nothingfound);

		// Matching ignores case, so "HAMMER" finds "Bohrhammer, wenig benutzt".
		field.setText("HAMMER");
		button.performClick();
		assertEquals(1, tiles(t).size());
		assertEquals("Bohrhammer, wenig benutzt", product(a, tiles(t).get(0)).getName());

		field.setText("Kran");
		button.performClick();
		assertEquals(0, tiles(t).size());
		assertEquals(View.VISIBLE, nothing.getVisibility());

		// Emptying the field restores the whole wall without pressing the button.
		field.setText("");
		waitFor("wall restored", () -> !t.loading && tiles(t).size() == 7);
		assertEquals(View.GONE, nothing.getVisibility());

		// "paletten" matches the Ziegel offer through its description, not its name.
		field.setText("paletten");
		button.performClick();
		assertEquals(1, tiles(t).size());
		assertEquals("Ziegel, ca. 200 Stück", product(a, tiles(t).get(0)).getName());
	}

	@Test
	public void sideMenuCategoryReloadsWallForItAndAllRestoresIt() {
		AngebotActivity a = startApp();
		Tab0Fragment t = tab0(a);
		// The home item opens the side menu that pickSideMenuEntry expects to be visible.
		shadowOf(a).clickMenuItem(android.R.id.home);
		pickSideMenuEntry(t, "Holz");
		waitFor("wall of the category", () -> !t.loading && tiles(t).size() == 1
				&& product(a, tiles(t).get(0)).getName().equals("Restholz zu verschenken"));

		shadowOf(a).clickMenuItem(android.R.id.home);
		pickSideMenuEntry(t, a.getString(R.string.sidemenu_allcategories));
		waitFor("whole wall", () -> !t.loading && tiles(t).size() == 7);
	}

	/** The stand-in serves each seed offer this many times, for a wall longer than one batch and one screen. */
	private static void seedOfferCopies(int copies) throws Exception {
		// Lines that hold only a // comment are removed before parsing, since JSON allows no
		// comments. (?m) makes ^ and $ match at each line.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8)
				.replaceAll("(?m)^\\s*//.*$", ""));
		JSONArray offers = seed.getJSONArray("offers");
		// With n offers the loop appends 2n entries. Indexes past n reread earlier copies, so n =
		// 7 grows to 21 in the original order repeated three times.
		for (int i = 0, n = offers.length(); i < n * (copies - 1); i++) {
			offers.put(offers.get(i));
		}
		File f = File.createTempFile("seed", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
		// The enlarged seed goes to a temp file that is deleted on exit, and reset makes
		// ApiStubServer reread it.
		System.setProperty("apistub.seed", f.getPath());
		ApiStubServer.reset();
	}

	static Tab0Fragment tab0(AngebotActivity a) {
		return (Tab0Fragment) a.getSupportFragmentManager().findFragmentByTag("Tab0");
	}

	static List<OfferWallImageView> tiles(Tab0Fragment t) {
		List<OfferWallImageView> list = new ArrayList<OfferWallImageView>();
		for (int c : new int[] { R.id.column1, R.id.column2, R.id.column3 }) {
			ViewGroup col = (ViewGroup) t.getView().findViewById(c);
			for (int i = 0; i < col.getChildCount(); i++) {
				list.add((OfferWallImageView) col.getChildAt(i));
			}
		}
		return list;
	}

	private static Product product(AngebotActivity a, OfferWallImageView tile) {
		return a.getProductContext().getOfferWallProducts().get(tile.getPos());
	}

	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	static AlertDialog dialogTitled(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The cast to ShadowAlertDialog gives access to the title; dialogs of other kinds are
			// skipped.
			if (d instanceof AlertDialog && title.equals(((ShadowAlertDialog) shadowOf(d)).getTitle().toString())) {
				return (AlertDialog) d;
			}
		}
		throw new AssertionError("no dialog titled " + title);
	}

	private static void pickSideMenuEntry(Tab0Fragment t, String name) {
		assertEquals(View.VISIBLE, t.getView().findViewById(R.id.side_navigation_view).getVisibility());
		ListView menu = (ListView) t.getView().findViewById(R.id.side_navigation_listview);
		waitFor("side menu laid out", () -> menu.getChildCount() > 0);
		for (int i = 0; i < menu.getChildCount(); i++) {
			// Child indexes count only visible rows. Adding the first visible position gives the
			// adapter position that getItemAtPosition and performItemClick expect.
			int pos = menu.getFirstVisiblePosition() + i;
			if (name.equals(menu.getItemAtPosition(pos))) {
				menu.performItemClick(menu.getChildAt(i), pos, menu.getItemIdAtPosition(pos));
				return;
			}
		}
		throw new AssertionError("no side menu entry " + name);
	}
}
