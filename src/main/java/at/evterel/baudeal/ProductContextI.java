/*
 * Declares the shared product store that fragments reach through their activity. It covers the
 * offer-wall list with next and previous lookup and a last-loaded image index, the favourites and
 * user-product lists and their asynchronous loads. It also registers ProductsLoadedObserver
 * callbacks that report when a load finishes. Favourite changes and abuse reports take a
 * UniversalCallback, and isFavorite may answer later through an IsFavListenerI.
 */
package at.evterel.baudeal;

import at.evterel.baudeal.models.Product;
import at.evterel.baudeal.util.UniversalCallback;

import java.util.List;

public interface ProductContextI {

	public abstract void invalidateOfferWall();

	public abstract void loadData();

	public abstract Product getNextOfferWallProduct(Product p);

	public abstract Product getPrevOfferWallProduct(Product p);

	public abstract List<Product> getOfferWallProducts();

	public abstract void setOfferWallProducts(List<Product> products);

	public abstract List<Product> getFavoriteProducts();

	public abstract void setFavoriteProducts(List<Product> products);

	public abstract void addToFavorites(Product p, UniversalCallback uc);

	public abstract void removeFromFavorites(Product p, UniversalCallback uc);

	public abstract List<Product> getUsersProducts();

	public abstract void setMyProducts(List<Product> products);

	public abstract void reportAbuse(Product p, UniversalCallback uc);

	public abstract List<Product> syncWithAlreadyLoadedProducts(List<Product> favs);

	public abstract Product isProductLoaded(Product p);

	public abstract void loadOfferWallProducts(int category, double longitude, double latitude);

	public abstract void loadFavoriteProducts();

	public abstract void loadUsersProducts();

	public abstract void addObserver(ProductsLoadedObserver o);

	public abstract int getOfferWallLastLoadedImage();

	public abstract void setOfferWallLastLoadedImage(int idx);

	/**
	 * The returned value is the answer only when favourites are already held. Otherwise the answer
	 * comes later through favListener.
	 */
	public abstract boolean isFavorite(Product p, IsFavListenerI favListener);

}
