/*
 * Adds only the side menu item, id 3, for a product's detail and removes it again.
 */
package at.evterel.baudeal.actionbarswitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * A product's detail: opens its side menu.
 */
public class ProductActionBar implements ActionBarItemSwitcher {

	@Override
	public void addItems(Menu menu, ActionBar actionBar) {
		// Uses the same id and title as MyProductActionBar, so the activity opens the side menu
		// the same way from either screen.
		menu.add(0, 3, 0, "Menü").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public void removeItems(Menu menu, ActionBar actionBar) {
		menu.removeItem(3);
	}
}
