/*
 * Static helpers that route to Log.d or Log.e and do nothing when BuildConfig.DEBUG is false.
 */
package at.evterel.baudeal.util;

import android.os.Debug;
import android.util.Log;

import at.evterel.baudeal.BuildConfig;

/**
 * Writes to Android's log, only in debug builds.
 */
public class DebugLog {

	public static void log(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.d(tag, msg);
	}

	public static void logE(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.e(tag, msg);
	}

	/**
	 * Logs the heap in use by the VM and the native heap, tagged "heap" with the class's name.
	 */
	public static void logHeap(Class<?> clazz) {
		if (BuildConfig.DEBUG) {
			Runtime rt = Runtime.getRuntime();
			// Used heap is total minus free, in kB: a total of 48 MB with 16 MB free logs 32768.
			long usedKb = (rt.totalMemory() - rt.freeMemory()) / 1024;
			Log.d("heap", clazz.getSimpleName() + ": vm " + usedKb + " of " + (rt.maxMemory() / 1024)
					+ " kB, native " + (Debug.getNativeHeapAllocatedSize() / 1024) + " kB");
		}
	}
}
