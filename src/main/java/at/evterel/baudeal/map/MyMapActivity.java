package at.evterel.baudeal.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import at.evterel.baudeal.R;
import at.evterel.baudeal.location.MyLocation;
import at.evterel.baudeal.util.DebugLog;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class MyMapActivity extends MapActivity {

	private MapView mapView;
	private String title = "";
	private String address = "";
	private ProgressDialog pd;
	
	private double goalLong = 0;
	private double goalLat = 0;
	private double myLat = 0;
	private double myLong = 0;
	private final GeoUpdateHandler geoUpdateHandler = new GeoUpdateHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, or the views are
		// inflated with the previous theme.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		Intent i = getIntent();
		title = i.getStringExtra("title");
		address = i.getStringExtra("address");

		// A missing extra yields 0.0, which places the goal at latitude and longitude zero.
		goalLong = i.getDoubleExtra("longitude", 0.0);
		goalLat = i.getDoubleExtra("latitude", 0.0);
	}

	@Override
	public void onResume() {
		super.onResume();

    //fix the portrait orientation for the map
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// This dialog is dismissed in prepareView or at pause, so it stays up until a location
		// arrives; on a null location, or with no provider enabled, the activity finishes instead.
		pd = ProgressDialog.show(this, "", getResources().getString(R.string.retrieve_current_position));

		MyLocation myLocation = MyLocation.getInstance();
		if (!myLocation.getLocation(this, locationResult, 10000L))
			locationResult.gotLocation(null);
	}

	/** onResume shows the dialog again and, once a location arrives, asks for GPS updates again. */
	@Override
	public void onPause() {
		super.onPause();
		pd.dismiss();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(geoUpdateHandler);
	}

	/**
	 * Composes the view on the UI thread: places the goal marker and the
	 * current position marker on the map and fits the map to both
	 */
	private void prepareView() {

		// Map views may only be changed on the UI thread, so gotLocation can call this from any
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/* Get an overlay manager for overlays and assign the overlay */
				List<Overlay> mapOverlays = mapView.getOverlays();
				Drawable drawable = getResources().getDrawable(R.drawable.pin);

				/* Create the dataset and add it to the overlay */
				MapOverlay itemizedoverlay = new MapOverlay(drawable, MyMapActivity.this);

				// GeoPoint takes integer microdegrees, e.g. 48.2085 becomes 48208500; the cast
				// truncates any further digits.
				GeoPoint gp = new GeoPoint((int) (goalLat * 1E6), (int) (goalLong * 1E6));

				DebugLog.log("MyMapActivity", "set title: " + title);

				OverlayItem overlayitem = new OverlayItem(gp, title, address);
				itemizedoverlay.addOverlay(overlayitem);
				// The goal item sits at index 0 and the position pin is added last, which
				// removeMyPositionOverlay depends on. GeoUpdateHandler expects this overlay at
				// index 0 of the map overlays.
				mapOverlays.clear();
				mapOverlays.add(itemizedoverlay);

				/*
				 * Add the current position marker on the map
				 */
				Drawable myPin = getResources().getDrawable(R.drawable.mypin);
				// The drawable needs bounds before boundCenterBottom can shift them around its
				// anchor.
				myPin.setBounds(0, 0, myPin.getIntrinsicWidth(), myPin.getIntrinsicHeight());
				
				GeoPoint myPosition = new GeoPoint((int) (myLat * 1E6), (int) (myLong * 1E6));

				OverlayItem myOverlayitem = new OverlayItem(myPosition, getResources()
						.getString(R.string.currentPos), "");
				myOverlayitem.setMarker(itemizedoverlay.getBoundCenterBottom(myPin));
				itemizedoverlay.addOverlay(myOverlayitem);

				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// A minimum time and distance of zero request every GPS fix the provider delivers. The
				// one handler replaces its own earlier request.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, geoUpdateHandler);

				
				/* center the map between both positions and zoom to fit them */
				MapController mapController = mapView.getController();
				// The midpoint in microdegrees, e.g. latitudes 48000000 and 48200000 give
				// 48100000. The sum stays below 360000000, so it cannot overflow an int.
				mapController.setCenter(new GeoPoint(((int) (myLat * 1E6) + (int) (goalLat * 1E6)) / 2,
						((int) (myLong * 1E6) + (int) (goalLong * 1E6)) / 2));

				double fitFactor = 1.5;
				// Spans are 1.5 times the distance between the points, leaving a margin, e.g.
				// 200000 microdegrees becomes 300000. Identical points give a span of 0.
				mapController.zoomToSpan((int) (Math.abs((int) (myLat * 1E6) - (int) (goalLat * 1E6)) * fitFactor), (int) (Math
						.abs((int) (myLong * 1E6) - (int) (goalLong * 1E6)) * fitFactor));

				pd.dismiss();
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.destroyDrawingCache();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private class GeoUpdateHandler implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			int lat = (int) (location.getLatitude() * 1E6);
			int lng = (int) (location.getLongitude() * 1E6);
			
			myLat = location.getLatitude();
			myLong = location.getLongitude();

			if (mapView.getOverlays().size() > 0) {				
				GeoPoint myPosition = new GeoPoint(lat, lng);
				((MapOverlay) mapView.getOverlays().get(0)).removeMyPositionOverlay();
				OverlayItem myOverlayitem = new OverlayItem(myPosition, getResources().getString(
						R.string.currentPos), "");
				Drawable myPin = getResources().getDrawable(R.drawable.mypin);
				myPin.setBounds(0, 0, myPin.getIntrinsicWidth(), myPin.getIntrinsicHeight());
				myOverlayitem.setMarker(((MapOverlay) mapView.getOverlays().get(0)).getBoundCenterBottom(myPin));
				((MapOverlay) mapView.getOverlays().get(0)).addOverlay(myOverlayitem);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	
	public MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		@Override
		public void gotLocation(Location location) {
			// A null location means no position was found; the user is told and the map closes.
			if (location != null) {
				myLat = location.getLatitude();
				myLong = location.getLongitude();
				prepareView();
			} else {
				try {
					Toast t = Toast.makeText(MyMapActivity.this, getResources().getString(R.string.map_failed),
							Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
}
