// Stand-in for the side navigation library (com.devspark.sidenavigation), which no registry
// serves: told of a tap on a row of the SideNavigationView.
package com.devspark.sidenavigation.lib;

import android.view.View;

public interface ISideNavigationCallback {

	/** position of the row, itemId its menu item's id (the position for plain names), v the row. */
	void onSideNavigationItemClick(int position, int itemId, View v);
}
