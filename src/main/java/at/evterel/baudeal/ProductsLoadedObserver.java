package at.evterel.baudeal;

public interface ProductsLoadedObserver {
	boolean usersProductsLoaded();
	boolean favoriteProductsLoaded();
	/**
	 * loadMore is passed through to the offer-wall callback as the caller gives it.
	 */
	boolean offerWallProductsLoaded(boolean loadMore);
}
