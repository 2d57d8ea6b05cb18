// Stand-in for ItemizedOverlay of the Google Maps v1 add-on (com.google.android.maps), which no
// registry serves: draws each item's marker at its point and hands a tap on a marker to
// onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private MapView lastMapView;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so that the drawable's bottom centre sits on the anchor point. */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : drawable.getBounds().width();
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : drawable.getBounds().height();
		drawable.setBounds(-w / 2, -h, w - w / 2, 0);
		return drawable;
	}

	/** Reads the items again through size() and createItem(int). */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
		if (lastMapView != null)
			lastMapView.postInvalidate();
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		return item.getMarker() != null ? item.getMarker() : defaultMarker;
	}

	/**
	 * Markers are drawn once, without the shadow pass in which the add-on's ItemizedOverlay also
	 * draws each marker's shadow.
	 */
	@Override
	void draw(Canvas canvas, MapView mapView) {
		lastMapView = mapView;
		for (Item item : items) {
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	@Override
	boolean tap(float x, float y, MapView mapView) {
		// The item drawn last lies on top, so it is asked first.
		for (int i = items.size() - 1; i >= 0; i--) {
			Point p = mapView.toPixels(items.get(i).getPoint());
			Rect r = new Rect(markerOf(items.get(i)).getBounds());
			r.offset(p.x, p.y);
			if (r.contains((int) x, (int) y))
				return onTap(i);
		}
		return false;
	}
}
