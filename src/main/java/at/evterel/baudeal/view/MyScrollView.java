/*
 * A ScrollView that drives paging of a Tab0Fragment's image wall: scrolling to within 20 pixels of
 * the last child's bottom requests the next batch of images. After a fling, the view is held from
 * scrolling above the fragment's top offset. setTab0 must be called before any scroll, because the
 * fragment is used without a null check.
 */
package at.evterel.baudeal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import at.evterel.baudeal.Tab0Fragment;

public class MyScrollView extends ScrollView {
	private Tab0Fragment tab0 = null;
	private boolean fling = false;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		View view = getChildAt(getChildCount() - 1);
		// Example: child bottom 2000, height 800 and scrollY 1185 leave 15 pixels, so more images
		// load.
		if ((view.getBottom() - (getHeight() + getScrollY())) <= 20) {
			loadMore();
		} else if (getScrollY() <= tab0.pixelAboveTop) {
			tab0.distance.setVisibility(View.GONE);
		}
		// The fling flag stays set until setTouched clears it. The posted call applies the clamp
		// again after the current scroll pass.
		if (fling && t < tab0.top) {
			scrollTo(0, tab0.top);
			post(new Runnable() {
				@Override
				public void run() {
					scrollTo(0, tab0.top);
				}
			});
		}

		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public void fling(int velocityY) {
		fling = true;
		super.fling(velocityY);
	}

	private void loadMore() {
		// The flag blocks repeated requests; this class only sets it.
		if (!tab0.loading) {
			tab0.loading = true;
			tab0.currentPage++;
			if (tab0.pCxt != null) {
				int start = tab0.pCxt.getOfferWallLastLoadedImage() + 1;
				int end = start + tab0.imagesPerLoad;
				tab0.fillImages(start, end);
			}
		}
	}

	public void setTab0(Tab0Fragment tab) {
		tab0 = tab;
	}

	public void setTouched(boolean t) {
		fling = false;
	}

}
