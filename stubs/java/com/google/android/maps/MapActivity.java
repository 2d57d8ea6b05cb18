// Stand-in for MapActivity of the Google Maps v1 add-on (com.google.android.maps), which no
// registry serves: a plain Activity that hosts the stand-in MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
