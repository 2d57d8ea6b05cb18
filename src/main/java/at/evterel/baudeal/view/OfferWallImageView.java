/*
 * A tile for an offer wall made of a price label and a MyImageView, inflated from a layout with
 * the image hidden at first. It stores its own id, its position and an image cache key. It reports
 * whether it is visible within a scroll rectangle and passes reload checks on to the inner image
 * view. cleanUp recycles the shown bitmap only when a cache key has been set.
 */
package at.evterel.baudeal.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.evterel.baudeal.ProductContextI;
import at.evterel.baudeal.R;
import at.evterel.baudeal.util.DebugLog;

public class OfferWallImageView extends RelativeLayout {
	private MyImageView img;
	private TextView price;
	/**
	 * getId and setId use this field instead of the view's built-in id.
	 */
	private int id;
	private int pos;

	private String imgCacheKey = null;

	public OfferWallImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.product_wall_imgage_view, this);
		price = (TextView) findViewById(R.id.preis);
		img = (MyImageView) findViewById(R.id.imgView);
		img.setVisibility(GONE);
	}

	public OfferWallImageView(Context context) {
		this(context, null);
	}

	public ImageView getImage() {
		return img;
	}

	public ImageView getImageView() {
		return img;
	}

	/**
	 * Returns true only when a cache key is set, and then recycles the current bitmap unless it is
	 * already recycled. Returns false when there is no key or no image view, or on any exception,
	 * such as a drawable that is not a BitmapDrawable.
	 */
	public boolean cleanUp(ProductContextI context) {
		try {
			if (img != null) {
				if (imgCacheKey != null) {
					BitmapDrawable bitDraw = (BitmapDrawable) img.getDrawable();
					if (bitDraw != null) {
						if (!bitDraw.getBitmap().isRecycled()) {
							bitDraw.getBitmap().recycle();
						}
					}
					return true;
				} else {
					if (imgCacheKey == null) {
						DebugLog.log("key", "no key: " + imgCacheKey);
					} else {
						DebugLog.log("key", "not recycled: " + imgCacheKey);
					}
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public void setPrice(String price) {
		this.price.setText(price);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public String getImgCacheKey() {
		return imgCacheKey;
	}

	public void setImgCacheKey(String imgCacheKey) {
		this.imgCacheKey = imgCacheKey;
	}

	/**
	 * getLocalVisibleRect writes the visible part into scrollBounds, so the caller's Rect is
	 * overwritten.
	 */
	public boolean isOnScreen(Rect scrollBounds) {
		boolean isOnScreen = false;
		if (getLocalVisibleRect(scrollBounds)) {
			isOnScreen = true;
		}
		return isOnScreen;
	}

	public boolean imageNeedsToBeReloaded(Rect scrollBounds) {

		return ((MyImageView) getImageView()).imageNeedsToBeReloaded(scrollBounds);
	}
}
