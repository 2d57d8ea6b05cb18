/*
 * Callback through which the product list reports which row was tapped.
 */
package at.evterel.baudeal;

import android.view.View;

import at.evterel.baudeal.models.Product;

public interface ProductListClickObserver {
	void itemClicked(View v, int position, Product prod);
}
