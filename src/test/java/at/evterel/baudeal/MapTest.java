package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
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
		ProductDetailTest.openOffer(a, 5);
		ProductDetailTest.sideMenu(a, 3);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(MyMapActivity.class.getName(), intent.getComponent().getClassName());

		MyMapActivity map = Robolectric.buildActivity(MyMapActivity.class, intent).setup().get();
		MapView mv = (MapView) map.findViewById(R.id.mapview);
		setDeviceLocation(LAT, LON);
		waitFor("pins placed", () -> !mv.getOverlays().isEmpty() && mv.getWidth() > 0);
		assertEquals("Fliesen 30x60, 12 m²\n1010 Wien", tap(mv, 48.2085, 16.3721));
		assertEquals("Meine Position\n", tap(mv, LAT, LON));

		setDeviceLocation(48.2084, 16.3730);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Meine Position\n", tap(mv, 48.2084, 16.3730));
		assertNull("the old position's pin is gone", tap(mv, LAT, LON));
	}

	@Test
	public void offerWithoutCoordinatesShowsToast() {
		AngebotActivity a = startApp();
		ProductDetailTest.openOffer(a, 5);
		// the nearest offer, as if the server had sent it without coordinates
		Product p = a.getProductContext().getOfferWallProducts().get(0);
		assertEquals(5, p.getId());
		p.setLatitude(null);
		ProductDetailTest.sideMenu(a, 3);
		assertEquals(a.getString(R.string.map_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Taps just above the point, on its pin, and returns the text of the dialog that opens, or null. */
	private static String tap(MapView mv, double lat, double lon) {
		int shown = ShadowDialog.getShownDialogs().size();
		Point p = mv.toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
		if (ShadowDialog.getShownDialogs().size() == shown)
			return null;
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof MapDialog);
		d.dismiss();
		return ((TextView) d.findViewById(R.id.text)).getText().toString();
	}
}
