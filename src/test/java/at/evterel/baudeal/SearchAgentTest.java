/*
 * Exercises the saved-search screen, opened from the fourth row of tab 2 as user privat. It
 * creates, edits and deletes saved searches, checks how the form converts prices and zips before
 * sending, and leaves the screen while its list is still loading. Every step waits for the
 * server's toast or the list's state, then reads the stub server's stored search terms.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStubServer;

public class SearchAgentTest extends AppTestBase {

	@Test
	public void listAddEditDeleteSavedSearches() {
		AngebotActivity a = openSearchAgent();
		a.findViewById(R.id.searchBtn).performClick();
		waitFor("empty form", () -> a.findViewById(R.id.editSearch) != null);
		// The country is chosen first. choose then waits until the state spinner offers more than
		// one item before picking the state.
		choose(a, R.id.country, "Österreich");
		choose(a, R.id.state, "Wien");
		save(a, "Bohrhammer", "", "100", "1010", "Der Suchbegriff wurde gespeichert.");
		List<Map<String, String>> terms = ApiStubServer.searchTerms("privat");
		assertEquals(1, terms.size());
		assertEquals("Bohrhammer", terms.get(0).get("title"));
		// The price is sent as a float's text, so "100" arrives as "100.0".
		assertEquals("100.0", terms.get(0).get("price_to"));
		assertEquals("1010", terms.get(0).get("zip"));
		// The chosen names are sent as codes: "Österreich" as at and "Wien" as W.
		assertEquals("at", terms.get(0).get("country"));
		assertEquals("W", terms.get(0).get("province"));

		View row = row(a, "Bohrhammer");
		assertTrue(text(row, R.id.price).startsWith("bis € 100"));
		// The region line joins zip, state and country, in that order.
		assertEquals("1010, Wien, Österreich", text(row, R.id.region));
		row.performClick();
		// The delete button shows only for a saved search, so it marks the edit form rather than
		// the empty one.
		waitFor("form of the saved search", () -> a.findViewById(R.id.deleteBtn) != null && a.findViewById(R.id.deleteBtn).isShown());
		assertEquals("1010", ((EditText) a.findViewById(R.id.cityID)).getText().toString());
		// Only the title changes. The search stays the first stored entry and keeps its province.
		save(a, "Betonmischer", null, null, null, "Der Suchbegriff wurde geändert.");
		terms = ApiStubServer.searchTerms("privat");
		assertEquals("Betonmischer", terms.get(0).get("title"));
		assertEquals("W", terms.get(0).get("province"));

		row(a, "Betonmischer").performClick();
		waitFor("form of the saved search", () -> a.findViewById(R.id.deleteBtn) != null && a.findViewById(R.id.deleteBtn).isShown());
		a.findViewById(R.id.deleteBtn).performClick();
		waitFor("asked", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Confirms the delete question.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("deleted", () -> "Der Suchbegriff wurde gelöscht.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ApiStubServer.searchTerms("privat").isEmpty());
	}

	/** The form sends a price with a decimal comma as a number, none for text that is no number, no zip under four characters. */
	@Test
	public void formPriceParsingAndZipLength() {
		AngebotActivity a = openSearchAgent();
		a.findViewById(R.id.searchBtn).performClick();
		waitFor("empty form", () -> a.findViewById(R.id.editSearch) != null);
		save(a, "Fliesen", "abc", "12,50", "123", "Der Suchbegriff wurde gespeichert.");
		Map<String, String> t = ApiStubServer.searchTerms("privat").get(0);
		// "abc" is no number and is sent empty. "12,50" reads its comma as a decimal point and
		// arrives as 12.5. The three-character "123" is sent as an empty zip.
		assertEquals("", t.get("price_from"));
		assertEquals("12.5", t.get("price_to"));
		assertEquals("", t.get("zip"));
	}

	/** BACK while the list of saved searches is still loading: the load ends without a crash. */
	@Test
	public void leaveWhileListLoads() {
		// Collects the AsyncTask work that would otherwise run, so the load can be started by hand
		// later.
		List<Runnable> held = new ArrayList<Runnable>();
		AngebotActivity a = openSearchAgent(held);
		pressBack(a);
		waitFor("search agent left", () -> a.findViewById(R.id.searchBtn) == null);
		// The held load runs only after the screen is gone, so it finishes with no view left to
		// fill.
		held.forEach(Runnable::run);
		waitFor("back at tab 2", () -> a.findViewById(R.id.list) != null);
	}

	private static AngebotActivity openSearchAgent() {
		return openSearchAgent(null);
	}

	/** With held given, the search agent's load waits there instead of running. */
	private static AngebotActivity openSearchAgent(List<Runnable> held) {
		AngebotActivity a = startApp();
		login(a, "privat", "privat123");
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(2));
		// Tab 2's list has four rows, and the fourth opens the search agent.
		waitFor("tab 2 list", () -> a.findViewById(R.id.list) != null && ((ListView) a.findViewById(R.id.list)).getChildCount() == 4);
		if (held != null) {
			// The executor is replaced only after tab 2's list has loaded, so the task that gets
			// held is the search agent's own load.
			ShadowPausedAsyncTask.overrideExecutor(held::add);
		}
		((ListView) a.findViewById(R.id.list)).getChildAt(3).performClick();
		waitFor("search agent", () -> a.findViewById(R.id.searchBtn) != null);
		return a;
	}

	/** Fills the form (null leaves a field as it is), saves and waits for the server's answer. */
	private static void save(AngebotActivity a, String title, String from, String to, String zip, String answer) {
		String[] values = { title, from, to, zip };
		int[] ids = { R.id.editSearch, R.id.price_from, R.id.price_upto, R.id.cityID };
		// values and ids pair up by index, in the form's order: title, price from, price to, zip.
		for (int i = 0; i < ids.length; i++) {
			if (values[i] != null) {
				((EditText) a.findViewById(ids[i])).setText(values[i]);
			}
		}
		a.findViewById(R.id.saveBtn).performClick();
		// The toasts for saving, changing and deleting differ, so waiting for the given text shows
		// which answer came.
		waitFor(answer, () -> answer.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void choose(AngebotActivity a, int spinner, String item) {
		Spinner s = (Spinner) a.findViewById(spinner);
		// A single item means the spinner's choices have not arrived yet.
		waitFor(item + " offered", () -> s.getAdapter() != null && s.getAdapter().getCount() > 1);
		for (int i = 0; i < s.getAdapter().getCount(); i++) {
			// The adapter's items are compared as strings. With several matches the last one is
			// selected.
			if (item.equals(s.getAdapter().getItem(i))) {
				s.setSelection(i);
			}
		}
		waitFor(item + " chosen", () -> item.equals(s.getSelectedItem()));
	}

	/** Waits for the list of saved searches to show one row, with this title. */
	private static View row(AngebotActivity a, String title) {
		waitFor("list shows " + title, () -> {
			ListView l = (ListView) a.findViewById(R.id.searchList);
			// Exactly one row, and it must carry this title.
			return l != null && l.getChildCount() == 1 && title.equals(text(l.getChildAt(0), R.id.title));
		});
		return ((ListView) a.findViewById(R.id.searchList)).getChildAt(0);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
