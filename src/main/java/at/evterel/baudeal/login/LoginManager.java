/*
 * Hides how login and logout work from the dialogs that call them.
 */
package at.evterel.baudeal.login;

/**
 * Logs a user in or out. The result of login is reported to the given listener.
 */
public interface LoginManager {
	void login(LoginListener listener, String username, String password);

	void logout();
}
