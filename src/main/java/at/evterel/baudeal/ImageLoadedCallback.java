/*
 * Callback for when an image has loaded, optionally for a product.
 */
package at.evterel.baudeal;

import at.evterel.baudeal.models.Product;

public interface ImageLoadedCallback {
	void imageLoaded();
	void imageLoaded(Product product);
}
