/*
 * One static start time shared by all callers; logElapsedTime without text logs with an empty
 * prefix.
 */
package at.evterel.baudeal.util;

/**
 * Logs the time passed since setStrat().
 */
public class TimeLogger {

	/**
	 * Set when the class loads, so logs made before any setStrat count from then.
	 */
	private static long start = System.currentTimeMillis();

	public static void setStrat() {
		start = System.currentTimeMillis();
	}

	public static void logElapsedTime() {
		logElapsedTime("");
	}

	public static void logElapsedTime(String msg) {
		DebugLog.log("time", msg + ": " + (System.currentTimeMillis() - start) + " ms");
	}
}
