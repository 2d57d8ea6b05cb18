/*
 * Mutable static state shared by all screens, with no locking.
 */
package at.evterel.baudeal.util;

/**
 * The height of the content area, measured by the start screen; 0 until measured.
 */
public class ScreenSizeHelper {
	public static int screenHeight = 0;
}
