/*
 * Runs the app through the offer detail: tapping a wall tile, paging its images, recreating the
 * activity, adding and removing a favourite, the contact forms, sharing and reporting abuse. Each
 * test checks the screen and the stub server's recorded state. Static helpers do the waiting.
 * openOffer taps a tile only once the wall is loaded with distances. sideMenu opens the detail's
 * menu through the menu key. loginThroughDialog answers the login question that menu rows raise
 * when nobody is logged in.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import apistub.ApiStubServer;
import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.login.LoginDialog;
import at.evterel.baudeal.models.Product;

import com.facebook.android.Facebook;

public class ProductDetailTest extends AppTestBase {

	/** Offer 2 of the seed: "Bohrhammer" by privat, a main image and two extra images. */
	private static final int DRILL = 2;
	/** Offer 5: "Fliesen" by firma. */
	private static final int TILES = 5;

	@Test
	public void tileOpensDetailAndSwipesThroughImages() {
		AngebotActivity a = startApp();
		View detail = openOffer(a, DRILL);
		assertEquals("Bohrhammer, wenig benutzt", text(detail, R.id.title));
		assertEquals("Bohrhammer mit Koffer und drei Meißeln, funktioniert einwandfrei.\n", text(detail, R.id.detail));
		// Either decimal separator is accepted, since number formatting depends on the locale. The
		// first argument shows the actual text on failure.
		assertTrue(text(detail, R.id.price), text(detail, R.id.price).matches("€ 85[.,]00"));
		assertEquals("05.03.2024", text(detail, R.id.date));
		assertEquals("Anna Huber", text(detail, R.id.seller));
		assertEquals("Werkzeug", text(detail, R.id.category));
		assertEquals("2km", text(detail, R.id.distance));
		// shownColor reads the centre pixel, so each of the three images is recognised by the
		// colour listed here at its index.
		int[] colors = { Color.parseColor("#3c6eb5"), Color.parseColor("#5a9a4a"), Color.parseColor("#d0a030") };
		ImageView img = (ImageView) detail.findViewById(R.id.logo);
		// Images arrive asynchronously, so the test waits instead of asserting.
		waitFor("main image shown", () -> shownColor(img) == colors[0]);

		// left three times, wrapping to the main image, then right three times, wrapping to the last
		LinearLayout dots = (LinearLayout) detail.findViewById(R.id.pagerContainer);
		// One dot per image, with the main image's dot lit first.
		assertEquals(3, dots.getChildCount());
		assertEquals(0, litDot(dots));
		// Index trace: starting from 0, three swipes with dx -200 give 1, 2, 0, then three with dx
		// +200 give 2, 1, 0.
		int[] shown = { 1, 2, 0, 2, 1, 0 };
		for (int i = 0; i < shown.length; i++) {
			swipe(detail.findViewById(R.id.scrollCont), i < 3 ? -200 : 200);
			// Copied into a final local so that the lambda can capture it.
			int expected = shown[i];
			waitFor("image " + expected + " shown", () -> shownColor(img) == colors[expected]);
			assertEquals(expected, litDot(dots));
		}

		// Back closes the detail, and the same offer is opened again below.
		a.onBackPressed();
		View reopened = openOffer(a, DRILL);
		ImageView again = (ImageView) reopened.findViewById(R.id.logo);
		waitFor("cached main image shown when opened again", () -> shownColor(again) == colors[0]);

		// swiped, then left before the next image arrives
		swipe(reopened.findViewById(R.id.scrollCont), -200);
		a.onBackPressed();
		// The image load started by the swipe finishes after the detail is gone. Waiting until the
		// wall is back shows that it did not bring the detail back or stop the app.
		waitFor("back at the wall", () -> a.findViewById(R.id.side_navigation_view_prod) == null);
	}

	@Test
	public void detailShownAgainWhenTheActivityIsRecreated() {
		AngebotActivity a = startApp();
		openOffer(a, DRILL);
		// recreated gives a new activity instance, which must show the same detail on its own.
		AngebotActivity b = recreated(a);
		waitFor("detail shown", () -> b.findViewById(R.id.side_navigation_view_prod) != null);
		// The title lives beside the side navigation view under a common parent, so the parent is
		// searched.
		assertEquals("Bohrhammer, wenig benutzt", text((View) b.findViewById(R.id.side_navigation_view_prod).getParent(), R.id.title));
	}

	@Test
	public void favouriteAddedAfterLoginAndRemovedFromFavourites() {
		AngebotActivity a = startApp();
		openOffer(a, DRILL);
		// Row 0 of the side menu toggles the favourite. Without a login it asks for one first, so
		// after logging in the same tap is repeated.
		sideMenu(a, 0);
		loginThroughDialog(a);
		sideMenu(a, 0);
		waitFor("added toast", () -> "Das Angebot wurde zu Ihren Favoriten hinzugefügt.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(DRILL), ApiStubServer.favourites("privat"));

		a.onBackPressed();
		// Tab 2, row 2 of its list, leads to the favourites, and row 0 of prodList is the one
		// favourite just added.
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(2));
		row(a, R.id.list, 2).performClick();
		row(a, R.id.prodList, 0).performClick();
		waitFor("favourite's detail shown", () -> a.findViewById(R.id.side_navigation_view_prod) != null);
		// On an offer that is already a favourite, the same row removes it.
		sideMenu(a, 0);
		waitFor("removed toast", () -> "Das Angebot wurde aus Ihren Favoriten entfernt.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ApiStubServer.favourites("privat").isEmpty());
		// After removal the detail closes, and the favourites screen shows the empty text.
		waitFor("back at the favourites, now none", () -> a.findViewById(R.id.side_navigation_view_prod) == null
				&& shows(a, a.getString(R.string.no_favs_yet)));
	}

	@Test
	public void contactAndOfferFormsArePrefilledAndSent() {
		AngebotActivity a = startApp();
		// Logging in first lets the forms fill in the profile without a login question.
		login(a, "privat", "privat123");
		openOffer(a, TILES);
		// Side menu rows 1 and 2 both open a ContactDialog, told apart only by these titles.
		int[] titles = { R.string.contact_title, R.string.contact_sendoffer };
		for (int row = 1; row <= 2; row++) {
			sideMenu(a, row);
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d instanceof ContactDialog);
			assertEquals(a.getString(titles[row - 1]), shadowOf(d).getTitle().toString());
			assertEquals("Anfrage zu \"Fliesen 30x60, 12 m²\"", ((EditText) d.findViewById(R.id.subject)).getText().toString());
			// The name arrives once the profile has loaded, surname first, so it is waited for.
			waitFor("profile filled in", () -> "Huber Anna".equals(((EditText) d.findViewById(R.id.name)).getText().toString()));
			assertEquals("anna.huber@mail.example", ((EditText) d.findViewById(R.id.mail)).getText().toString());
			((EditText) d.findViewById(R.id.msg)).setText("Nachricht " + row);
			d.findViewById(R.id.sendMsgBtn).performClick();
			// The dialog closes as soon as send is tapped, before the server answers.
			assertFalse(d.isShowing());
			// row changes with each pass, so a final copy is taken for the lambda.
			int sent = row;
			// The toast text is the same in both rounds, so the message count is what shows the
			// second message really arrived.
			waitFor("sent toast", () -> ApiStubServer.messages().size() == sent
					&& "Ihre Nachricht wurde an den Anbieter gesendet.".equals(ShadowToast.getTextOfLatestToast()));
			Map<String, String> m = ApiStubServer.messages().get(row - 1);
			assertEquals("5", m.get("id"));
			assertEquals("Nachricht " + row, m.get("message"));
			assertEquals("anna.huber@mail.example", m.get("from_email"));
			assertEquals("office@gruber-bau.example", m.get("to"));
		}
	}

	@Test
	public void shareOffersFacebookPostAndOtherApps() {
		// wallPosts is static and keeps posts from earlier tests, so it is cleared first.
		Facebook.wallPosts.clear();
		AngebotActivity a = startApp();
		openOffer(a, DRILL);
		// Row 4 asks how to share: item 0 posts on Facebook, item 1 hands the text to other apps.
		sideMenu(a, 4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("posted, success toast", () -> a.getString(R.string.strFacebookPostSuccessMessage).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, Facebook.wallPosts.size());
		Facebook.WallPost post = Facebook.wallPosts.get(0);
		assertEquals("Auf BauDeal gefunden: Bohrhammer, wenig benutzt", post.name);
		assertEquals("http://shop.example/angebot/2", post.link);
		// The picture is image 0 of offer 2 on the API host.
		assertEquals("http://api.example/bd/files/2/0", post.picture);

		sideMenu(a, 4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The send intent reaches the system wrapped in a chooser, and is read back from its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the post's name line followed by the offer's link.
		assertEquals("Auf BauDeal gefunden: Bohrhammer, wenig benutzt\nhttp://shop.example/angebot/2", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void abuseReportedAfterLogin() {
		AngebotActivity a = startApp();
		openOffer(a, TILES);
		// Row 5 reports abuse and, like the favourite, asks for a login first.
		sideMenu(a, 5);
		loginThroughDialog(a);
		sideMenu(a, 5);
		waitFor("reported toast", () -> "Danke, das Angebot wurde gemeldet.".equals(ShadowToast.getTextOfLatestToast()));
		// offers() is indexed from 0 while offer ids start at 1, so offer 5 is at index 4. The
		// stub keeps the count as text.
		assertEquals("1", ApiStubServer.offers().get(TILES - 1).get("abuse_reports"));
	}

	/** Answers the "login required" question with Login and logs in as privat in the login dialog. */
	static void loginThroughDialog(AngebotActivity a) {
		// The wait requires a showing alert titled login_required. String.valueOf turns a missing
		// title into text instead of throwing.
		waitFor("login question", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& a.getString(R.string.login_required).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// The positive button is the one that leads on to the login dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("login dialog", () -> ShadowDialog.getLatestDialog() instanceof LoginDialog);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.username)).setText("privat");
		((EditText) login.findViewById(R.id.password)).setText("privat123");
		login.findViewById(R.id.loginBtn).performClick();
		// The dialog closing alone would not show success; loggedInClient being set does.
		waitFor("logged in", () -> !login.isShowing() && ApiAdapter.loggedInClient != null);
	}

	/** Waits for the list's rows and returns one. */
	static View row(AngebotActivity a, int listId, int pos) {
		// A ListView's children are only the rows laid out, so this waits until more than pos of
		// them exist. getChildAt counts visible rows, not adapter positions.
		waitFor("row " + pos, () -> a.findViewById(listId) != null && ((ListView) a.findViewById(listId)).getChildCount() > pos);
		return ((ListView) a.findViewById(listId)).getChildAt(pos);
	}

	/** Taps the offer's tile on the wall and returns the detail's view. */
	static View openOffer(AngebotActivity a, int offerId) {
		// The list is fetched once and polled on every check, so the test relies on the context
		// filling this same list.
		List<Product> wall = a.getProductContext().getOfferWallProducts();
		// Tiles can show before distances are known. Waiting for the first product's distance
		// makes sure the wall was loaded around the device's position.
		waitFor("tile of offer " + offerId + " on the wall near the device", () -> tile(a, offerId) != null
				&& !wall.isEmpty() && wall.get(0).getDistance() != null);
		tile(a, offerId).performClick();
		waitFor("detail shown", () -> a.findViewById(R.id.side_navigation_view_prod) != null);
		// The returned parent holds the title, price and other fields that the tests read.
		return (View) a.findViewById(R.id.side_navigation_view_prod).getParent();
	}

	/** The wall tile of an offer: tiles keep the offer's id in their own getId(). */
	private static View tile(AngebotActivity a, int offerId) {
		// Tiles are spread over three columns. A column not yet in the layout is null and is
		// skipped.
		for (int column : new int[] { R.id.column1, R.id.column2, R.id.column3 }) {
			ViewGroup c = (ViewGroup) a.findViewById(column);
			for (int i = 0; c != null && i < c.getChildCount(); i++) {
				if (c.getChildAt(i).getId() == offerId)
					return c.getChildAt(i);
			}
		}
		return null;
	}

	/** Opens the detail's side menu with the menu key and taps its row. */
	static void sideMenu(AngebotActivity a, int row) {
		// The menu key is what opens the detail's side navigation.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ListView list = (ListView) a.findViewById(R.id.side_navigation_view_prod).findViewById(R.id.side_navigation_listview);
		// Idling the main looper lets the list lay out its rows before the click.
		shadowOf(Looper.getMainLooper()).idle();
		// performItemClick returns false when the row is not there, which fails the test at once.
		assertTrue(shadowOf(list).performItemClick(row));
	}

	private static void swipe(View v, float dx) {
		// Down and up come 100 ms apart at the same height, and only dx differs: a negative dx
		// drags to the left.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300 + dx, 300, 0));
	}

	/** The index of the one pager dot that marks the image shown. */
	private static int litDot(LinearLayout dots) {
		int lit = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			// Exactly one dot may use the pager drawable. A second lit dot fails the assertion.
			if (shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.pager) {
				assertEquals(-1, lit);
				lit = i;
			}
		}
		return lit;
	}

	private static int shownColor(ImageView v) {
		// Until a bitmap is set the result is 0. That cannot match the listed colours, which all
		// have full alpha.
		if (!(v.getDrawable() instanceof BitmapDrawable))
			return 0;
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static boolean shows(AngebotActivity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Searches the whole window, so text shown in any view counts.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	private static String text(View root, int id) {
		TextView tv = (TextView) root.findViewById(id);
		// A missing view fails with an assertion rather than a NullPointerException.
		assertNotNull(tv);
		return tv.getText().toString();
	}
}
