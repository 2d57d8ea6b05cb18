/*
 * Lists the navigation actions that the hosting activity offers its fragments. Fragments cast
 * their activity to this type to open screens and set the action bar. They also use it to track
 * whether the favorites or own-products screens are showing and to hide or restore tabs.
 */
package at.evterel.baudeal;

import at.evterel.baudeal.actionbarswitcher.ActionBarItemSwitcher;
import at.evterel.baudeal.models.Person;
import at.evterel.baudeal.models.Product;
import at.evterel.baudeal.models.SearchItem;

public interface FragmentSwitcher {
	void showMap(String placename, String street, double lat, double lng);
	void showAddSearchItem(SearchItem item);
	void showLoginScreen();
	void showProduct(Product product, boolean isFavorite, boolean addToBackStack);
	void showFavorites();
	void setNotInFavorites();
	boolean isInFavorites();
	void showMyData();
	void showMyPrivateData(Person person);
	void showMyBusinessData(Person person);
	void showMyOffers();
	void adjustActionBar(ActionBarItemSwitcher newActionBar);
	void showSearchAgent();
	SearchItem getSearchItemObject();
	boolean isInMyProducts();
	void setNotInMyProducts();
	void removeTabs();
	void restoreTabs();
	void closeCurrentFragment();
	void showEditProduct(Product product);
}
