/*
 * Declares how a screen puts its items into the shared action bar menu and takes them away again,
 * so one screen's set can be swapped for another's.
 */
package at.evterel.baudeal.actionbarswitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;

/**
 * The action bar items of one screen. The item ids are the ones AngebotActivity.onOptionsItemSelected
 * handles: 0 category chooser, 2 share the app, 3 side menu, 4 edit own offer.
 */
public interface ActionBarItemSwitcher {
	/**
	 * Adds this screen's items to menu. None of the implementations here use actionBar.
	 */
	void addItems(Menu menu, ActionBar actionBar);

	/**
	 * Takes away the items that addItems put into the menu.
	 */
	void removeItems(Menu menu, ActionBar actionBar);
}
