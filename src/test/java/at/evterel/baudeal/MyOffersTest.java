/*
 * Holds shared navigation helpers plus tests of privat's own offers. The helpers find the fragment
 * on screen, count and tap list rows, open Mein BauDeal entries, tap action bar items and look up
 * ApiStubServer offers. The tests open an offer, edit, save and delete it, recreate the activity
 * while the list shows, and run a reload that ends while a detail covers the list. The helpers are
 * static and package-visible so other tests, such as FavoritesTest, reuse them. Every action is
 * followed by a waitFor on a visible change, so background loads have finished.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStubServer;
import at.evterel.baudeal.models.Product;

public class MyOffersTest extends AppTestBase {

	/**
	 * The fragment in android.R.id.content is the screen currently shown; tests check its type to
	 * know where they are.
	 */
	static Fragment shown(AngebotActivity a) {
		return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps the list row that shows the given text. */
	static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position, so rows
			// not laid out on screen can still be matched and clicked.
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(text)) {
				row.performClick();
				waitFor("tap on " + text, () -> true);
				return;
			}
		}
		// Failing loudly here keeps a missing row from passing silently as a no-op.
		throw new AssertionError(text + " not in the list");
	}

	/** How many offers the shown list holds; -1 while none is loaded. */
	static int listed(AngebotActivity a) {
		View list = shown(a).getView() == null ? null : shown(a).getView().findViewById(R.id.prodList);
		// -1 separates "no list or no adapter yet" from a loaded but empty list, which gives 0.
		return list == null || ((ListView) list).getAdapter() == null ? -1 : ((ListView) list).getAdapter().getCount();
	}

	/** A moment just after the last tap on a row of Mein BauDeal. */
	private static long lastTap;

	/** Tab 2 and one entry of its list; Mein BauDeal ignores a tap within 500 ms of the last, a user's taps lie further apart. */
	static void openMyBaudeal(AngebotActivity a, int entry) {
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(2));
		waitFor("tab 2", () -> shown(a) instanceof MyBaudealFragment && shown(a).getView() != null);
		// The gap is polled rather than slept, so on the first call (lastTap 0) it passes at once.
		waitFor("500 ms since the last tap", () -> System.currentTimeMillis() - lastTap >= 500);
		tapRow((ListView) shown(a).getView().findViewById(R.id.list), a.getString(entry));
		lastTap = System.currentTimeMillis();
	}

	/** Taps the action bar item that the app puts there. */
	static void tapActionItem(AngebotActivity a, int id, String title) {
		RoboMenu bar = new RoboMenu(a);
		// A fresh menu filled through onCreatePanelMenu holds exactly the items the activity would
		// put in the action bar. Checking the title catches a different item behind the same id.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, bar);
		MenuItem item = bar.findItem(id);
		assertEquals(title, item.getTitle());
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	static Map<String, String> offer(String id) {
		// Offers are matched by id string; null means none matches, which the delete check relies
		// on.
		for (Map<String, String> o : ApiStubServer.offers()) {
			if (o.get("id").equals(id)) {
				return o;
			}
		}
		return null;
	}

	/** Starts the app, logs privat in and opens the own offers. */
	private static AngebotActivity privatsOwnOffers() {
		AngebotActivity a = startApp();
		login(a, "privat", "privat123");
		openMyBaudeal(a, R.string.my_offers);
		waitFor("own offers", () -> listed(a) == 4); // privat's, not firma's
		return a;
	}

	@Test
	public void listOwnOffersOpenOneEditSaveAndDelete() {
		AngebotActivity a = privatsOwnOffers();
		tapRow((ListView) shown(a).getView().findViewById(R.id.prodList), "Bohrhammer, wenig benutzt");
		waitFor("detail", () -> shown(a) instanceof ProductDetailFragment);

		tapActionItem(a, 4, "Bearbeiten");
		waitFor("edit form", () -> shown(a) instanceof EditProductFragment && shown(a).getView() != null);
		// Going back from the edit form must return to a resumed detail, and opening the editor
		// again must still work.
		pressBack(a);
		waitFor("back at the detail", () -> shown(a) instanceof ProductDetailFragment && shown(a).isResumed());
		tapActionItem(a, 4, "Bearbeiten");
		waitFor("edit form", () -> shown(a) instanceof EditProductFragment && shown(a).getView() != null);
		View form = shown(a).getView();
		assertEquals("Bohrhammer, wenig benutzt", ((TextView) form.findViewById(R.id.editTitleTxt)).getText().toString());
		((TextView) form.findViewById(R.id.editTitleTxt)).setText("Bohrhammer, fast neu");
		((TextView) form.findViewById(R.id.editPriceTxt)).setText("79,5");
		form.findViewById(R.id.sendBtn).performClick();
		waitFor("saved", () -> "Ihr Angebot wurde gespeichert.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Bohrhammer, fast neu", offer("2").get("title"));
		// "79,5" typed with a decimal comma is stored as "79.5", and the saved record still
		// carries province "W".
		assertEquals("79.5", offer("2").get("price"));
		assertEquals("W", offer("2").get("province"));
		waitFor("back at the detail", () -> shown(a) instanceof ProductDetailFragment);

		tapActionItem(a, 4, "Bearbeiten");
		waitFor("edit form again", () -> shown(a) instanceof EditProductFragment && shown(a).getView() != null);
		shown(a).getView().findViewById(R.id.clearBtn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The clear button only asks for confirmation; the offer is deleted on the positive
		// button.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("deleted", () -> "Ihr Angebot wurde gelöscht.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, offer("2"));
		waitFor("list without it", () -> listed(a) == 3);
	}

	@Test
	public void activityRecreatedWhileTheOwnOffersAreShown() {
		AngebotActivity a = privatsOwnOffers();
		// The recreated activity must load the wall again, even though the own offers were on
		// screen when it was recreated.
		AngebotActivity b = recreated(a);
		waitFor("offer wall loaded", () -> !b.getProductContext().getOfferWallProducts().isEmpty());
	}

	@Test
	public void listShownAgainAfterALoadEndedWhileItWasCovered() {
		AngebotActivity a = privatsOwnOffers();
		tapRow((ListView) shown(a).getView().findViewById(R.id.prodList), "Bohrhammer, wenig benutzt");
		waitFor("detail", () -> shown(a) instanceof ProductDetailFragment);
		// a load of the user's offers that ends while the detail covers the list
		List<Product> before = a.getProductContext().getUsersProducts();
		a.getProductContext().loadUsersProducts();
		// The lists are compared by reference. The load swaps in a new list object, and the wait
		// ends when that happens.
		waitFor("load ended under the detail", () -> a.getProductContext().getUsersProducts() != before);
		pressBack(a);
		// Back at the list, it must show the four offers from the load that finished while the
		// detail was covering it.
		waitFor("own offers again", () -> shown(a) instanceof MyOffersFragment && listed(a) == 4);
	}
}
