/*
 * Keeps one static list of AuthListeners and tells each of them how a login ended. FacebookWrapper
 * in the same package calls the package-private notifiers.
 */
package at.evterel.baudeal.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered listeners how a Facebook login ended.
 */
public class SessionEvents {

	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public static synchronized void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	static void onLoginSuccess() {
		for (AuthListener l : listeners())
			l.onAuthSucceed();
	}

	static void onLoginError(String error) {
		for (AuthListener l : listeners())
			l.onAuthFail(error);
	}

	/**
	 * Returns a copy taken under the lock. Listeners are then called without holding the lock, and
	 * a listener added during a notification does not disturb the running loop.
	 */
	private static synchronized List<AuthListener> listeners() {
		return new ArrayList<AuthListener>(authListeners);
	}
}
