/*
 * Tests MyMapActivity, reached from an offer's detail via side menu entry 3. The activity places a
 * pin for the offer and one for the device position, moves the device pin as the position changes,
 * and survives pause and resume. It finishes with a toast when no location provider is on. Pins
 * are checked through tap(), which converts a coordinate to pixels on the MapView, taps there and
 * reads the dialog that opens.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import at.evterel.baudeal.map.MapDialog;
import at.evterel.baudeal.map.MyMapActivity;
import at.evterel.baudeal.models.Product;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class MapTest extends AppTestBase {

	@Test
	public void mapShowsOfferAndFollowingDevicePosition() {
		AngebotActivity a = startApp();
		// The side menu starts the map as a new activity. The intent is captured and then used to
		// build the activity under test.
		ProductDetailTest.openOffer(a, 5);
		ProductDetailTest.sideMenu(a, 3);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(MyMapActivity.class.getName(), intent.getComponent().getClassName());

		MyMapActivity map = Robolectric.buildActivity(MyMapActivity.class, intent).setup().get();
		MapView mv = (MapView) map.findViewById(R.id.mapview);
		setDeviceLocation(LAT, LON);
		waitFor("pins placed", () -> !mv.getOverlays().isEmpty() && mv.getWidth() > 0);
		// The offer's pin shows its title and address on two lines. The device pin shows "Meine
		// Position" with an empty second line.
		assertEquals("Fliesen 30x60, 12 m²\n1010 Wien", tap(mv, 48.2085, 16.3721));
		assertEquals("Meine Position\n", tap(mv, LAT, LON));

		setDeviceLocation(48.2084, 16.3730);
		// Idling the main looper delivers the location update to the map before the taps.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Meine Position\n", tap(mv, 48.2084, 16.3730));
		// After a move, the old position's pin is replaced rather than kept beside the new one.
		assertNull("the old position's pin is gone", tap(mv, LAT, LON));
	}

	@Test
	public void offerWithoutCoordinatesShowsToast() {
		AngebotActivity a = startApp();
		ProductDetailTest.openOffer(a, 5);
		// the nearest offer, as if the server had sent it without coordinates
		Product p = a.getProductContext().getOfferWallProducts().get(0);
		assertEquals(5, p.getId());
		// Clearing the latitude on the shared product makes the map entry refuse: a toast shows
		// and no activity is started.
		p.setLatitude(null);
		ProductDetailTest.sideMenu(a, 3);
		assertEquals(a.getString(R.string.map_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Paused and resumed before and after the fix: no dialog left up, one set of pins, no GPS listener while paused. */
	@Test
	public void mapPausedAndResumed() {
		ActivityController<MyMapActivity> c = Robolectric.buildActivity(MyMapActivity.class, mapIntent()).setup();
		MapView mv = (MapView) c.get().findViewById(R.id.mapview);
		LocationManager lm = (LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE);
		// Two pause and resume cycles must each end with pins placed and no dialog showing. The
		// overlay count is then still one, so resuming does not stack another set.
		for (int i = 0; i < 2; i++) {
			c.pause().resume();
			setDeviceLocation(LAT, LON);
			waitFor("pins placed", () -> !mv.getOverlays().isEmpty());
			for (Dialog d : ShadowDialog.getShownDialogs())
				assertFalse("a progress dialog is still up", d.isShowing());
		}
		assertEquals(1, mv.getOverlays().size());
		c.pause();
		// Pausing must unregister the GPS listener; otherwise updates would keep arriving while
		// the map is hidden.
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	/** With location off, the map says so and closes instead of waiting behind its dialog. */
	@Test
	public void mapWithLocationOffCloses() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers are turned off before setup, so the activity sees location off from its
		// first lifecycle call.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MyMapActivity map = Robolectric.buildActivity(MyMapActivity.class, mapIntent()).setup().get();
		assertEquals(map.getString(R.string.map_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(map.isFinishing());
	}

	private static Intent mapIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), MyMapActivity.class).putExtra("title", "Fliesen")
				.putExtra("address", "1010 Wien").putExtra("latitude", 48.2085).putExtra("longitude", 16.3721);
	}

	/** Taps just above the point, on its pin, and returns the text of the dialog that opens, or null. */
	private static String tap(MapView mv, double lat, double lon) {
		int shown = ShadowDialog.getShownDialogs().size();
		// GeoPoint takes microdegrees, so 48.2085 becomes 48208500.
		Point p = mv.toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same time and place form one tap. Comparing the count of shown
		// dialogs before and after tells whether the tap hit a pin.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
		if (ShadowDialog.getShownDialogs().size() == shown)
			return null;
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof MapDialog);
		// The dialog is dismissed before reading, so the next tap starts with no dialog up.
		d.dismiss();
		return ((TextView) d.findViewById(R.id.text)).getText().toString();
	}
}
