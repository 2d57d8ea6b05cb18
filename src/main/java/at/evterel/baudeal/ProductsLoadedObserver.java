package at.evterel.baudeal;

public interface ProductsLoadedObserver {
	boolean usersProductsLoaded();
	boolean favoriteProductsLoaded();
	/**
	 * loaded is false when the offer wall could not be loaded.
	 */
	boolean offerWallProductsLoaded(boolean loaded);
}
