/*
 * Drives the favourites flow on the running app. A logged-out user declines the login and goes
 * back to the wall, then logs in as privat, adds offer 7 from its detail and removes it again from
 * the favourites list. Each step waits for a visible change, such as a dialog, fragment or toast,
 * before the next action. After each toast, ApiStubServer's favourites for privat are compared
 * with what the screen shows. Navigation helpers for tabs, rows and action items come from
 * MyOffersTest.
 */
package at.evterel.baudeal;

import static at.evterel.baudeal.MyOffersTest.listed;
import static at.evterel.baudeal.MyOffersTest.openMyBaudeal;
import static at.evterel.baudeal.MyOffersTest.shown;
import static at.evterel.baudeal.MyOffersTest.tapActionItem;
import static at.evterel.baudeal.MyOffersTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStubServer;
import at.evterel.baudeal.login.LoginDialog;
import at.evterel.baudeal.view.OfferWallImageView;

public class FavoritesTest extends AppTestBase {

	/** Opens the detail's side menu from the action bar and taps its first entry. */
	private static void tapFirstSideMenuEntry(AngebotActivity a) {
		// Action item 3, titled "Menü", opens the detail's side menu. Its first entry adds the
		// offer on the first visit and removes it on the second, so one helper serves both steps.
		tapActionItem(a, 3, "Menü");
		ListView menu = (ListView) shown(a).getView().findViewById(R.id.side_navigation_listview);
		shadowOf(menu).performItemClick(0);
	}

	@Test
	public void addOneFromTheWallThenListOpenAndRemoveIt() {
		AngebotActivity a = startApp();
		// "Favoriten" while logged out, the login declined: the wall's offers are still added
		openMyBaudeal(a, R.string.my_fav);
		waitFor("login dialog", () -> ShadowDialog.getLatestDialog() instanceof LoginDialog);
		ShadowDialog.getLatestDialog().cancel();
		// openMyBaudeal left tab 2 selected, so tab 0 is selected again to bring the wall back
		// before logging in.
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(0));
		login(a, "privat", "privat123");
		// a tile of the wall (tagged with its offer's id), its detail, side menu entry 0
		View wall = a.getSupportFragmentManager().findFragmentByTag("Tab0").getView();
		// Tiles appear only after the wall has loaded, so the tag lookup is polled rather than
		// done once.
		waitFor("tile", () -> wall.findViewWithTag(7) instanceof OfferWallImageView);
		wall.findViewWithTag(7).performClick();
		waitFor("detail", () -> shown(a) instanceof ProductDetailFragment);
		tapFirstSideMenuEntry(a);
		waitFor("added", () -> "Das Angebot wurde zu Ihren Favoriten hinzugefügt.".equals(ShadowToast.getTextOfLatestToast()));
		// The server list is checked only after the toast, because the toast marks the end of the
		// add request.
		assertEquals(Arrays.asList(7), ApiStubServer.favourites("privat"));
		pressBack(a);
		waitFor("back at the wall", () -> shown(a) instanceof Tab0Fragment);

		openMyBaudeal(a, R.string.my_fav);
		waitFor("favourites", () -> shown(a) instanceof FavoritesFragment && listed(a) == 1);
		tapRow((ListView) shown(a).getView().findViewById(R.id.prodList), "Gartenhäcksler");
		waitFor("detail", () -> shown(a) instanceof ProductDetailFragment);
		tapFirstSideMenuEntry(a);
		waitFor("removed", () -> "Das Angebot wurde aus Ihren Favoriten entfernt.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Collections.emptyList(), ApiStubServer.favourites("privat"));
		// Removing the last favourite takes the list view out of the layout altogether. The
		// fragment's first child layout then holds the empty-state text as its first child, which
		// is read below.
		waitFor("back at the emptied list", () -> shown(a) instanceof FavoritesFragment && shown(a).getView() != null
				&& shown(a).getView().findViewById(R.id.prodList) == null);
		ViewGroup layout = (ViewGroup) ((ViewGroup) shown(a).getView()).getChildAt(0);
		TextView none = (TextView) layout.getChildAt(0);
		assertEquals(a.getString(R.string.no_favs_yet), none.getText().toString());
	}
}
