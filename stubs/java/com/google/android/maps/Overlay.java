// Stand-in for Overlay of the Google Maps v1 add-on (com.google.android.maps), which no registry
// serves: a layer that the stand-in MapView draws and hands taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	void draw(Canvas canvas, MapView mapView) {
	}

	/** A tap at view pixel (x, y); true when this layer took it. */
	boolean tap(float x, float y, MapView mapView) {
		return false;
	}
}
