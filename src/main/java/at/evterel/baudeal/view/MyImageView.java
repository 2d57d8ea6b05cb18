/*
 * An ImageView that swallows exceptions while drawing and can tell, for a given visible rectangle,
 * whether its bitmap must be loaded again. It also holds a flag that callers set to record that an
 * image has been loaded at least once.
 */
package at.evterel.baudeal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {
	private ImageChangedListener changed = null;

	private boolean imageOnceLoaded = false;

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Any exception thrown while drawing is caught and dropped, so the frame still finishes
		// without this view's content.
		try {
			super.onDraw(canvas);
		} catch (Exception e) {

		}
	}

	public void setImageChangedListener(ImageChangedListener changed) {
		this.changed = changed;
	}

	private boolean isOnScreen(Rect scrollBounds) {
		boolean isOnScreen = false;
		if (getLocalVisibleRect(scrollBounds)) {
			isOnScreen = true;
		}
		return isOnScreen;
	}

	public boolean imageNeedsToBeReloaded(Rect scrollBounds) {
		boolean reload = false;

		// A view that is not on screen never asks for a reload. A view on screen asks for one when
		// it has no drawable, no bitmap or a recycled bitmap.
		if (isOnScreen(scrollBounds)) {
			if (getDrawable() == null) {
				reload = true;
			} else if (((BitmapDrawable) getDrawable()).getBitmap() == null) {
				reload = true;
			} else if (((BitmapDrawable) getDrawable()).getBitmap().isRecycled()) {
				reload = true;
			}
		}
		return reload;
	}

	public void setImageOnceLoaded(boolean imageOnceLoaded) {
		this.imageOnceLoaded = imageOnceLoaded;
	}

	public boolean getImageOnceLoaded() {
		return imageOnceLoaded;
	}
}
