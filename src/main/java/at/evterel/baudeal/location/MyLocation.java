/*
 * Keeps one shared instance that looks for the device's position and stores the last coordinates
 * it saw. getLocation checks which providers are enabled and starts a Request, which listens to
 * them and schedules a timeout on the main thread. Whichever comes first ends the request: the
 * first fix, or the timeout's fallback to the newest last known fix. Ending it stores the
 * coordinates and calls the result. The stored latitude and longitude start at 0 and keep their
 * last value when a request ends with null.
 */
package at.evterel.baudeal.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import at.evterel.baudeal.util.DebugLog;

/**
 * Finds the device's position with the GPS and network providers and remembers the last fix.
 */
public class MyLocation {

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private static MyLocation instance;
	private double latitude = 0;
	private double longitude = 0;

	/**
	 * Created lazily on first use. The method is synchronized so two threads cannot create two
	 * instances.
	 */
	public static synchronized MyLocation getInstance() {
		if (instance == null)
			instance = new MyLocation();
		return instance;
	}

	/**
	 * Asks the enabled providers for a fix and reports the first one to result (which may be
	 * null); at the timeout it reports the newest last known fix, or null. Returns false when no
	 * provider is enabled.
	 */
	public boolean getLocation(Context context, LocationResult result, long timeoutMs) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = false;
		boolean network = false;
		// A thrown exception counts as the provider being disabled.
		try {
			gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
		}
		try {
			network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
		}
		DebugLog.log("location", "gps: " + gps + " network: " + network);
		if (!gps && !network)
			return false;

		// Each call starts its own Request. Earlier ones keep running until their own fix or
		// timeout.
		new Request(lm, result, gps, network).start(timeoutMs);
		return true;
	}

	private void store(Location location) {
		// A null fix leaves the old coordinates in place.
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}

	/**
	 * One pending request: the first fix or the timeout ends it.
	 */
	private class Request implements LocationListener, Runnable {
		private final LocationManager lm;
		private final LocationResult result;
		private final boolean gps;
		private final boolean network;
		/**
		 * Bound to the main looper, so the timeout runs on the main thread whatever thread called
		 * getLocation.
		 */
		private final Handler handler = new Handler(Looper.getMainLooper());
		/**
		 * Set by the first finish. A later fix, or the timeout after a fix, then does nothing.
		 */
		private boolean done = false;

		Request(LocationManager lm, LocationResult result, boolean gps, boolean network) {
			this.lm = lm;
			this.result = result;
			this.gps = gps;
			this.network = network;
		}

		void start(long timeoutMs) {
			// A minimum time and distance of 0 ask for every update, and the first one ends the
			// request anyway.
			if (gps)
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			if (network)
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			handler.postDelayed(this, timeoutMs);
		}

		private void finish(Location location) {
			if (done)
				return;
			done = true;
			// Stops both the timer and the provider updates, so nothing of this request fires
			// again.
			handler.removeCallbacks(this);
			lm.removeUpdates(this);
			store(location);
			DebugLog.log("location", "found: " + location);
			if (result != null)
				result.gotLocation(location);
		}

		@Override
		public void onLocationChanged(Location location) {
			finish(location);
		}

		/** The timeout: the newest last known fix of the enabled providers, or null. */
		@Override
		public void run() {
			Location gpsLoc = gps ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
			Location netLoc = network ? lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
			// Prefers the network fix when there is no GPS fix or the network fix is newer. GPS at
			// time 1000 and network at 2000 gives the network fix, equal times give the GPS fix,
			// and both null gives null.
			if (gpsLoc == null || (netLoc != null && netLoc.getTime() > gpsLoc.getTime()))
				finish(netLoc);
			else
				finish(gpsLoc);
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

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
