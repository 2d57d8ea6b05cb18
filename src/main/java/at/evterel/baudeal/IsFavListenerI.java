/*
 * Receives whether something is a favorite as one boolean.
 */
package at.evterel.baudeal;

public interface IsFavListenerI {
	void informIfFav(boolean isFav);
}
