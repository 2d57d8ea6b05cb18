/*
 * Declares one callback that reports a bitmap recycle as a boolean.
 */
package at.evterel.baudeal.view;

public interface ImageChangedListener {
	public boolean bitmapRecycled();
}
