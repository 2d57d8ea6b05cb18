// Stand-in for the side navigation library (com.devspark.sidenavigation), which no registry
// serves: a screen whose side menu the action bar and the menu key can open.
package com.devspark.sidenavigation.lib;

public interface ISideMenuOpenable {

	void openSideMenu();
}
