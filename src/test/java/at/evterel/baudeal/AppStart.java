/*
 * Walks every action bar tab of a started app on a 360 by 640 dp screen. It draws the window's
 * decor view into a bitmap with native graphics, so the PNG holds real pixels. For tab 0 it also
 * counts the offer tiles in the wall's three columns.
 */
package at.evterel.baudeal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.actionbarsherlock.app.ActionBar;

/**
 * Starts the app as a user would (README: the start command), not a test: the launcher into
 * AngebotActivity, then each tab in turn, saving target/screens/tabN.png and printing what it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AppTestBase {

	@Test
	public void run() throws Exception {
		AngebotActivity a = startApp();
		ActionBar bar = a.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			bar.selectTab(bar.getTabAt(i));
			// A condition that is always true idles the main looper once, so the selected tab can
			// lay out.
			waitFor("tab " + i, () -> true);
			String line = "tab " + i + ": " + bar.getTitle();
			if (i == 0) {
				View wall = a.findViewById(R.id.columnContainer);
				// Waits until at least one tile image view exists before counting.
				waitFor("offer images", () -> wall.findViewById(R.id.imgView) != null);
				int tiles = 0;
				for (int c : new int[] { R.id.column1, R.id.column2, R.id.column3 }) {
					tiles += ((LinearLayout) wall.findViewById(c)).getChildCount();
				}
				line += ", " + tiles + " offers on the wall";
			}
			View screen = a.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			File png = new File("target/screens/tab" + i + ".png");
			// Creates target/screens if it is missing.
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(line + " (" + png + ")");
		}
	}
}
