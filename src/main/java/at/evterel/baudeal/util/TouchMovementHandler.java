/*
 * Keeps the down position per instance and compares it with the up position; direction stays 0
 * after a down or after a failed swipe.
 */
package at.evterel.baudeal.util;

import android.view.MotionEvent;

/**
 * Recognises a horizontal swipe: touch() is true when one has ended, and getDirection() then
 * tells which way the finger went.
 */
public class TouchMovementHandler {

	private static final float MIN_DISTANCE = 50;

	private float startX;
	private float startY;
	private int direction = 0;

	public boolean touch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			startY = event.getY();
			direction = 0;
			return false;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - startX;
			float dy = event.getY() - startY;
			// A swipe must cover at least 50 pixels across and more across than up or down. So dx
			// 80 with dy 30 is a right swipe, while dx 40 is not a swipe.
			if (Math.abs(dx) >= MIN_DISTANCE && Math.abs(dx) > Math.abs(dy)) {
				// right: 1, the previous image; left: 2, the next one
				direction = dx > 0 ? 1 : 2;
				return true;
			}
			direction = 0;
			return false;
		default:
			return false;
		}
	}

	public int getDirection() {
		return direction;
	}
}
