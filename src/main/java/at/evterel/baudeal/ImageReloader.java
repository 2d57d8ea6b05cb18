/*
 * Reloads an offer wall image view's image and reports the outcome as a boolean.
 */
package at.evterel.baudeal;

import at.evterel.baudeal.view.OfferWallImageView;

public interface ImageReloader {
	boolean reloadImage(OfferWallImageView target);
}
