/*
 * Checks AppRater's counting and prompting through the preferences file it writes, apprater, by
 * seeding launch_count and date_firstlaunch before launches. A launch counts as asking when
 * ShadowDialog's latest dialog has changed.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import at.evterel.baudeal.util.AppRater;

public class AppRaterTest extends AppTestBase {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);

	@Test
	public void seventhLaunchAfterThreeDaysAsksToRateAndRateOpensStoreLink() {
		// Six stored launches and a first launch four days back make the app's start the seventh
		// launch, past both limits.
		prefs.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
		AngebotActivity a = startApp();
		AlertDialog rate = OfferWallTest.dialogTitled("BauDeal bewerten");
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(a.getString(R.string.info_rate_app_link), store.getDataString());
	}

	@Test
	public void asksFromSeventhLaunchThreeDaysOnLaterStartsOverNoThanksEndsIt() {
		Activity c = Robolectric.buildActivity(Activity.class).setup().get();
		// Just over three days back, so only the launch count holds the dialog off.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY - 1000).commit();
		for (int i = 1; i < 7; i++) {
			assertFalse("launch " + i, asks(c));
		}
		assertTrue(asks(c));
		answer(AlertDialog.BUTTON_NEUTRAL);
		// Later set the count to 0 and the time to now; with 6 stored, the next launch is the
		// seventh but falls within three days.
		prefs.edit().putLong("launch_count", 6).commit();
		assertFalse("seventh launch within three days", asks(c));

		// A first launch at 1 ms is long past, and the count is now 8, so it asks.
		prefs.edit().putLong("date_firstlaunch", 1).commit();
		assertTrue(asks(c));
		answer(AlertDialog.BUTTON_NEGATIVE);
		// No thanks set the flag, so no dialog follows even with both limits met.
		assertFalse(asks(c));
	}

	/** One launch; true when it showed a new rate dialog. */
	private static boolean asks(Context c) {
		Dialog before = ShadowDialog.getLatestDialog();
		AppRater.app_launched(c);
		return ShadowDialog.getLatestDialog() != before;
	}

	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}
}
