// Stand-in for MapView of the Google Maps v1 add-on (com.google.android.maps), which no registry
// serves: a plain View without tiles that draws its overlays' markers where the centre and span
// set through its MapController place them, and hands a tap to the overlay item under it.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	/** Smallest span in microdegrees, so that one point or two equal ones still get a scale. */
	private static final int MIN_SPAN_E6 = 1000;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int latSpanE6 = 1000000;
	int lonSpanE6 = 1000000;
	private float tapX = -1;
	private float tapY = -1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
		setClickable(true);
	}

	/** The stand-in has no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/** The view pixel of a point: the centre lies in the middle, the spans fill the view. */
	public Point toPixels(GeoPoint p) {
		// A linear mapping of microdegrees to pixels, without the Mercator projection of the
		// add-on's map.
		double dx = (double) (p.getLongitudeE6() - center.getLongitudeE6()) / Math.max(lonSpanE6, MIN_SPAN_E6);
		double dy = (double) (p.getLatitudeE6() - center.getLatitudeE6()) / Math.max(latSpanE6, MIN_SPAN_E6);
		return new Point((int) Math.round(getWidth() * (0.5 + dx)), (int) Math.round(getHeight() * (0.5 - dy)));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the lift of a finger counts, as a tap where it rose. Dragging does not pan the map,
		// unlike the add-on's MapView.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			tapX = event.getX();
			tapY = event.getY();
			performClick();
		}
		return true;
	}

	/** A click without a touch taps the middle of the view. */
	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		float x = tapX < 0 ? getWidth() / 2f : tapX;
		float y = tapY < 0 ? getHeight() / 2f : tapY;
		tapX = tapY = -1;
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).tap(x, y, this))
				return true;
		}
		return handled;
	}
}
