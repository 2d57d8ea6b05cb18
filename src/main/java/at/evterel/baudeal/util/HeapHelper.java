/*
 * Two static range checks on Runtime.maxMemory, which is read anew on each call.
 */
package at.evterel.baudeal.util;

/**
 * Classes the device by the VM's maximum heap, so that screens load fewer and smaller images on
 * small heaps.
 */
public class HeapHelper {

	private static final long MB = 1024 * 1024;

	public static boolean isSmallHeap() {
		return Runtime.getRuntime().maxMemory() < 32 * MB;
	}

	public static boolean isMediumHeap() {
		long max = Runtime.getRuntime().maxMemory();
		// A heap of 48 MB, or of exactly 32 MB, counts as medium; 64 MB or more counts as neither.
		return max >= 32 * MB && max < 64 * MB;
	}
}
