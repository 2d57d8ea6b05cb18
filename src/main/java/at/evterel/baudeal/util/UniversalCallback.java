/*
 * Splits a server call's outcome into two methods that share one String argument.
 */
package at.evterel.baudeal.util;

/**
 * Told the outcome of a server call, with the message to show.
 */
public interface UniversalCallback {
	void success(String msg);
	void failed(String msg);
}
