/*
 * Exercises the login and register dialogs that a logged-out user meets on tab 2. Both tests start
 * through openLoginDialog, type into the dialog's fields and click its buttons. After each click
 * they check ApiAdapter.currentUser and ApiStubServer's user records. A refused attempt must leave
 * the same dialog open, so the user can correct a field and click again in place.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStubServer;
import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.login.LoginDialog;
import at.evterel.baudeal.login.RegisterDialog;

public class LoginTest extends AppTestBase {

	@Test
	public void wrongPasswordKeepsDialogThenLoginSucceeds() {
		Dialog d = openLoginDialog();
		type(d, R.id.username, "privat");
		type(d, R.id.password, "falsch");
		d.findViewById(R.id.loginBtn).performClick();
		// The latest toast text can be null while no toast has shown yet. Appending an empty
		// string turns it into "null", so startsWith never throws during polling.
		waitFor("login refused", () -> (ShadowToast.getTextOfLatestToast() + "").startsWith("Anmeldung fehlgeschlagen"));
		assertTrue(d.isShowing());
		// The refusal must not leave a half-logged-in state behind.
		assertFalse(ApiAdapter.currentUser());

		type(d, R.id.password, "privat123");
		d.findViewById(R.id.loginBtn).performClick();
		waitFor("logged in", () -> !d.isShowing());
		assertEquals("Erfolgreich angemeldet", ShadowToast.getTextOfLatestToast());
		assertTrue(ApiAdapter.currentUser());
	}

	@Test
	public void registerRefusesPasswordMismatchThenRegistersAndLogsIn() {
		openLoginDialog().findViewById(R.id.registerBtn).performClick();
		// Clicking register on the login dialog opens a second dialog, and this is picked up as
		// the latest one.
		Dialog r = ShadowDialog.getLatestDialog();
		assertTrue(r instanceof RegisterDialog);
		type(r, R.id.username, "neu");
		type(r, R.id.email, "neu@mail.example");
		type(r, R.id.password, "geheim1");
		type(r, R.id.repeatPassword, "geheim2");
		r.findViewById(R.id.registerBtn).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// A mismatch is reported in an alert before any request is made, so the user "neu" must
		// still be absent on the server.
		assertEquals(r.getContext().getString(R.string.mydata_passwords_dont_match), shadowOf(alert).getMessage().toString());
		assertNull(ApiStubServer.user("neu"));

		type(r, R.id.repeatPassword, "geheim1");
		r.findViewById(R.id.registerBtn).performClick();
		waitFor("registered and logged in", () -> !r.isShowing());
		assertEquals(r.getContext().getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		// The stored password must be the one typed in both fields, not the mismatched one from
		// the first attempt.
		assertEquals("geheim1", ApiStubServer.user("neu").get("password"));
		assertTrue(ApiAdapter.currentUser());
	}

	/** A logged-out user picks tab 2's "My data": the login dialog opens. */
	private static Dialog openLoginDialog() {
		AngebotActivity a = startApp();
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(2));
		// The tab 2 list fills in after the tab is selected. Waiting for at least one child avoids
		// clicking a row that isn't there yet.
		waitFor("tab 2 list", () -> a.findViewById(R.id.list) != null && ((ListView) a.findViewById(R.id.list)).getChildCount() > 0);
		((ListView) a.findViewById(R.id.list)).getChildAt(0).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof LoginDialog);
		return d;
	}

	private static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}
}
