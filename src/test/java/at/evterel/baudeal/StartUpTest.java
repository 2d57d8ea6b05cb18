/*
 * Robolectric tests of the start-up screen. A normal start loads categories, countries and regions
 * and reaches AngebotActivity with four action bar tabs. A missing network, a closed no-internet
 * dialog, a back press, or a server that drops every request each keep the app on StartUpActivity
 * with no next activity started. Network loss is simulated through the ConnectivityManager shadow
 * and a failing server through ApiStubServer.setOffline. Time passes only when a test idles the
 * main looper, and several tests do so for 2300 ms before checking for a started activity.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import apistub.ApiStubServer;
import at.evterel.baudeal.models.Category;
import at.evterel.baudeal.models.Country;

public class StartUpTest extends AppTestBase {

	@Test
	public void splashLoadsDataAndOpensMainScreenWithFourTabs() {
		AngebotActivity a = startApp();
		// These values exist only if the start-up loading finished before startApp() returned the
		// main screen.
		assertEquals(4, a.getSupportActionBar().getTabCount());
		assertTrue(Category.getAllCategories().contains("Werkzeug"));
		assertEquals("Österreich", Country.getCountry("at"));
		assertTrue(Country.getAllRegions("de").contains("Bayern"));
	}

	@Test
	public void noNetworkShowsNoInternetDialog() {
		// The shadow reports no active network before the activity is built, because the dialog is
		// read straight after setup() without any waiting.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		StartUpActivity s = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.offerwall_nointernet_txt), shadowOf(d).getMessage().toString());
	}

	@Test
	public void noNetworkStaysOnSplashWhenTheDialogIsClosed() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		StartUpActivity s = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the main-looper tasks that fall due within the next 2300 ms, so any start the
		// splash posts with a delay up to that long would show up in getNextStartedActivity().
		ShadowLooper.idleMainLooper(2300, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void backOnTheSplashOpensNoMainScreen() {
		StartUpActivity s = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		s.onBackPressed();
		ShadowLooper.idleMainLooper(2300, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void splashKeepsItsViewsUntilTheFrameworkDestroysIt() {
		ActivityController<StartUpActivity> c = Robolectric.buildActivity(StartUpActivity.class).setup();
		// Non-empty regions for "ch" are taken as the end of loading, and the clock is advanced
		// only after that.
		waitFor("start-up data loaded", () -> !Country.getAllRegions("ch").isEmpty());
		ShadowLooper.idleMainLooper(2300, TimeUnit.MILLISECONDS);
		assertNotNull(shadowOf(c.get()).getNextStartedActivity());
		// The splash still finds its content view after starting the next screen; its views stay
		// until destroy() below.
		assertNotNull(c.get().findViewById(R.id.content));
		c.destroy();
	}

	@Test
	public void failedLoadShowsNoInternetDialogAndStaysOnSplash() {
		// The stub server now closes every connection unanswered, so loading fails even though the
		// shadow network still reports a connection, and the dialog is waited for rather than read
		// at once.
		ApiStubServer.setOffline(true);
		StartUpActivity s = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		waitFor("no-internet dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(s.getString(R.string.offerwall_nointernet_txt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowLooper.idleMainLooper(2300, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(s).getNextStartedActivity());
	}
}
