/*
 * Checks tab 3's four-row info list. The first three rows each start a view intent for a PDF at
 * the link held in the matching string resource. The fourth row starts a view intent on the app's
 * store page.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

public class InfoTest extends AppTestBase {

	@Test
	public void imprintTermsFaqOpenTheirPdfAndRateOpensTheStore() {
		AngebotActivity a = startApp();
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(3));
		waitFor("info list", () -> a.findViewById(R.id.list) != null && ((ListView) a.findViewById(R.id.list)).getChildCount() == 4);
		ListView list = (ListView) a.findViewById(R.id.list);
		int[] links = { R.string.info_impressum_link, R.string.info_agb_link, R.string.info_faq_link };
		for (int i = 0; i < 3; i++) {
			list.getChildAt(i).performClick();
			// getNextStartedActivity hands out started intents in order, so each click is checked
			// before the next one.
			Intent pdf = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, pdf.getAction());
			assertEquals(a.getString(links[i]), pdf.getDataString());
			assertEquals("application/pdf", pdf.getType());
		}
		list.getChildAt(3).performClick();
		Intent rate = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=at.evterel.baudeal", rate.getDataString());
	}
}
