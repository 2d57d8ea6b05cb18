/*
 * Walks tab 2's "My data" entry for two accounts. privat sees an editable profile whose changes
 * are saved to ApiStubServer. firma sees a business profile with read-only fields, and each logout
 * returns to the logged-out state. pickMyData keeps taps on the list at least 500 ms apart,
 * tracking the last one in lastPick.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStubServer;
import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.login.LoginDialog;

public class MyDataTest extends AppTestBase {

	/**
	 * Wall-clock time of the last pickMyData tap. It starts at 0, so the first pick can happen at
	 * once.
	 */
	private static long lastPick;

	@Test
	public void privateProfileEditedAndSavedBusinessProfileReadOnlyLogout() {
		AngebotActivity a = startApp();
		login(a, "privat", "privat123");
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(2));
		pickMyData(a);
		// The save button is present only once the profile form has been built, which makes it the
		// signal that loading is done.
		waitFor("private profile shown", () -> a.findViewById(R.id.saveBtn) != null);
		assertEquals("Anna", text(a, R.id.price_from));
		assertEquals("Wien", text(a, R.id.city));
		((EditText) a.findViewById(R.id.city)).setText("Graz");
		a.findViewById(R.id.saveBtn).performClick();
		waitFor("saved", () -> "Ihre Daten wurden gespeichert.".equals(ShadowToast.getTextOfLatestToast()));
		// The server record is checked, not just the toast, to show the edited city actually
		// reached the user's data.
		assertEquals("Graz", ApiStubServer.user("privat").get("city"));

		a.findViewById(R.id.logoutBtn).performClick();
		waitFor("logged out", () -> "Erfolgreich abgemeldet".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ApiAdapter.currentUser());

		pickMyData(a);
		// Once logged out, the same entry opens the login dialog instead of the profile.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof LoginDialog);
		((EditText) d.findViewById(R.id.username)).setText("firma");
		((EditText) d.findViewById(R.id.password)).setText("firma123");
		d.findViewById(R.id.loginBtn).performClick();
		waitFor("logged in as firma", () -> !d.isShowing());
		pickMyData(a);
		waitFor("business profile shown", () -> a.findViewById(R.id.company) != null);
		assertEquals("Baustoffhandel Gruber GmbH", text(a, R.id.company));
		// A disabled field is how the business profile is kept read-only.
		assertFalse(a.findViewById(R.id.company).isEnabled());
		assertEquals("ATU12345678", text(a, R.id.vat));

		a.findViewById(R.id.logoutBtn).performClick();
		waitFor("business user logged out", () -> a.findViewById(R.id.company) == null);
		assertFalse(ApiAdapter.currentUser());
	}

	private static String text(AngebotActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps tab 2's first row once the list shows and half a second has passed since the last tap. */
	private static void pickMyData(AngebotActivity a) {
		waitFor("tab 2 list", () -> {
			ListView l = (ListView) a.findViewById(R.id.list);
			// The 500 ms gap is part of the polled condition, so waitFor returns as soon as both
			// the list is laid out and the gap has passed.
			return l != null && l.getChildCount() > 0 && System.currentTimeMillis() - lastPick >= 500;
		});
		((ListView) a.findViewById(R.id.list)).getChildAt(0).performClick();
		lastPick = System.currentTimeMillis();
	}
}
