/*
 * Implements both methods as no-ops, for screens that want a bare action bar.
 */
package at.evterel.baudeal.actionbarswitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;

/**
 * For screens without items of their own.
 */
public class EmptyActionBar implements ActionBarItemSwitcher {

	/**
	 * Adds nothing, so removeItems has nothing to undo.
	 */
	@Override
	public void addItems(Menu menu, ActionBar actionBar) {
	}

	@Override
	public void removeItems(Menu menu, ActionBar actionBar) {
	}
}
