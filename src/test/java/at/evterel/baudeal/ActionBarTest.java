/*
 * Drives AngebotActivity's action bar on the app that AppTestBase starts. pick builds the menu the
 * current screen offers, asserts that the item id is in it and clicks it; the test then checks the
 * dialog, intent or screen that follows. One test walks the offer wall's items, the menu key and
 * the close dialog; the other logs in and goes from the user's own offers to the edit form.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import at.evterel.baudeal.models.Category;

public class ActionBarTest extends AppTestBase {

	@Test
	public void offerWallItemsAndKeysOpenChooserShareSideMenuAndConfirmClosing() {
		AngebotActivity a = startApp();

		// Item 0 opens a dialog that lists Category.max categories.
		pick(a, 0);
		CharSequence[] categories = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		assertEquals(Category.max, categories.length);
		assertEquals("Werkzeug", categories[1]);

		// Item 2 starts a chooser that wraps an ACTION_SEND intent.
		pick(a, 2);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("BauDeal", share.getStringExtra(Intent.EXTRA_SUBJECT));

		View sideMenu = OfferWallTest.tab0(a).getView().findViewById(R.id.side_navigation_view);
		// The menu key opens the side menu, and item 3 closes it.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, sideMenu.getVisibility());
		pick(a, 3);
		assertEquals(View.GONE, sideMenu.getVisibility());

		// The negative answer comes first, because the positive answer finishes the activity and
		// no further dialog could be tested after it.
		assertFalse(answerBack(a, AlertDialog.BUTTON_NEGATIVE).isFinishing());
		assertTrue(answerBack(a, AlertDialog.BUTTON_POSITIVE).isFinishing());
	}

	@Test
	public void editItemOnOwnOfferOpensItsEditForm() {
		AngebotActivity a = startApp();
		login(a, "privat", "privat123");
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(2));
		waitFor("my BauDeal entries", () -> content(a) instanceof MyBaudealFragment
				&& ((ListView) content(a).getView().findViewById(R.id.list)).getChildCount() > 1);
		((ListView) content(a).getView().findViewById(R.id.list)).getChildAt(1).performClick();
		// The second entry of the My BauDeal list leads to the list of own offers.
		waitFor("own offers listed", () -> a.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MyOffersFragment
				&& ((ListView) content(a).getView().findViewById(R.id.prodList)).getChildCount() > 0);
		View firstOffer = ((ListView) content(a).getView().findViewById(R.id.prodList)).getChildAt(0);
		// The title is read before the click so it can be compared with the edit form's field.
		String title = ((android.widget.TextView) firstOffer.findViewById(R.id.title)).getText().toString();
		firstOffer.performClick();
		waitFor("own offer shown", () -> content(a) instanceof ProductDetailFragment && content(a).isResumed());

		// Item 4 on the own offer's detail screen opens the edit form, prefilled with the same
		// title.
		pick(a, 4);
		waitFor("edit form", () -> content(a) instanceof EditProductFragment && content(a).getView() != null);
		assertEquals(title, ((EditText) content(a).getView().findViewById(R.id.editTitleTxt)).getText().toString());
	}

	/** Picks an item of the action bar that the current screen builds, through ActionBarSherlock's dispatch. */
	private static void pick(AngebotActivity a, int id) {
		// The menu is built only so that findItem can prove the item exists; the click goes
		// through the shadow activity by id.
		Menu menu = new MenuWrapper(new RoboMenu(a));
		a.onCreateOptionsMenu(menu);
		assertNotNull("the screen offers action bar item " + id, menu.findItem(id));
		shadowOf(a).clickMenuItem(id);
		// Runs what the click posted to the main thread before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	private static AngebotActivity answerBack(AngebotActivity a, int button) {
		pressBack(a);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Pressing back must show the closeApp question before any answer is given.
		assertEquals(a.getString(R.string.closeApp), shadowOf(ask).getMessage().toString());
		ask.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static Fragment content(AngebotActivity a) {
		return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}
}
