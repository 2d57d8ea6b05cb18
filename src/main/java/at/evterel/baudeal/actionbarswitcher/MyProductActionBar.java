/*
 * Adds the side menu item (id 3) and the edit item (id 4) for one's own offer, and removes both
 * again by those ids.
 */
package at.evterel.baudeal.actionbarswitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The detail of one's own offer: its side menu and editing the offer.
 */
public class MyProductActionBar implements ActionBarItemSwitcher {

	@Override
	public void addItems(Menu menu, ActionBar actionBar) {
		// Orders 0 and 1 put the menu item before the edit item. Both show as text in the bar when
		// there is room.
		menu.add(0, 3, 0, "Menü").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 4, 1, "Bearbeiten").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public void removeItems(Menu menu, ActionBar actionBar) {
		// Removes by the same ids addItems used. Other items in the menu stay.
		menu.removeItem(3);
		menu.removeItem(4);
	}
}
