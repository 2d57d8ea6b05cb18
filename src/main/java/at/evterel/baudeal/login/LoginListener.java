/*
 * Has one method for each outcome of a login attempt.
 */
package at.evterel.baudeal.login;

/**
 * Told by LoginManager.login whether the login worked.
 */
public interface LoginListener {
	void loginSuccess();

	void loginFailed();
}
