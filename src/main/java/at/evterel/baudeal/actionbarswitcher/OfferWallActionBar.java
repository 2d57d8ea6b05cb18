/*
 * Puts the offer wall's three items into the menu and removes the same three ids again.
 */
package at.evterel.baudeal.actionbarswitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The offer wall: its category side menu, the category chooser and sharing the app.
 */
public class OfferWallActionBar implements ActionBarItemSwitcher {

	@Override
	public void addItems(Menu menu, ActionBar actionBar) {
		// Only the category side menu can show in the bar itself. Ids 0 and 2 use
		// SHOW_AS_ACTION_NEVER and so sit in the overflow menu.
		menu.add(0, 3, 0, "Kategorien").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 0, 1, "Kategorie wählen").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 2, 2, "App teilen").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	@Override
	public void removeItems(Menu menu, ActionBar actionBar) {
		// The removal order does not matter, because each item is found by its id.
		menu.removeItem(3);
		menu.removeItem(0);
		menu.removeItem(2);
	}
}
