/*
 * Checks ProductContext on its own against a plain activity. It covers wrap-around neighbour
 * lookup on the offer wall, how the three loads notify observers and drop those answering false,
 * and how isFavorite answers before and after the favourites are loaded. The favourite tests log
 * in through ApiAdapter before building the context.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;

import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.models.Product;
import at.evterel.baudeal.util.UniversalCallback;

public class ProductContextTest extends AppTestBase {

	/**
	 * One activity, built and set up once, serves every context this test instance creates.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Products built here differ only by id. A freshly built product(1) still finds p2, so the
	 * lookups go by id, not by identity.
	 */
	private static Product product(int id) {
		return new Product(id, "Angebot " + id, 10, "€", "", 1, "");
	}

	@Test
	public void neighboursWrapAroundAndUnknownProductStays() {
		ProductContext c = new ProductContext(activity);
		Product p1 = product(1), p2 = product(2), p3 = product(3);
		c.setOfferWallProducts(new ArrayList<Product>(Arrays.asList(p1, p2, p3)));
		assertSame(p2, c.getNextOfferWallProduct(product(1)));
		// From the last product, next wraps to the first; from the first, prev wraps to the last.
		assertSame(p1, c.getNextOfferWallProduct(product(3)));
		assertSame(p2, c.getPrevOfferWallProduct(product(3)));
		assertSame(p3, c.getPrevOfferWallProduct(product(1)));
		Product unknown = product(9);
		// A product not on the wall comes back as the very same object in both directions.
		assertSame(unknown, c.getNextOfferWallProduct(unknown));
		assertSame(unknown, c.getPrevOfferWallProduct(unknown));
	}

	/** Answers every load with the same value and counts the calls. */
	private static class Observer implements ProductsLoadedObserver {
		/**
		 * The answer to every callback: true keeps the observer registered, false asks to be
		 * removed.
		 */
		final boolean stay;
		int calls;

		Observer(boolean stay) {
			this.stay = stay;
		}

		public boolean usersProductsLoaded() {
			calls++;
			return stay;
		}

		public boolean favoriteProductsLoaded() {
			calls++;
			return stay;
		}

		public boolean offerWallProductsLoaded(boolean loaded) {
			calls++;
			return stay;
		}
	}

	@Test
	public void observersAnsweringFalseAreRemovedTogether() {
		// The same check runs for each of the three loads. The offer wall load also takes page 0
		// and the test base's longitude and latitude.
		List<Consumer<ProductContext>> loads = Arrays.asList(c -> c.loadOfferWallProducts(0, LON, LAT),
				ProductContext::loadFavoriteProducts, ProductContext::loadUsersProducts);
		for (Consumer<ProductContext> load : loads) {
			ProductContext c = new ProductContext(activity);
			// Two observers answering false sit between two answering true. Removing both during
			// one notification must not skip or repeat either neighbour.
			Observer[] o = { new Observer(true), new Observer(false), new Observer(false), new Observer(true) };
			for (Observer x : o)
				c.addObserver(x);
			load.accept(c);
			// o[3] answers true and so stays registered, which means its count shows how many
			// loads have been told.
			waitFor("first load told", () -> o[3].calls == 1);
			load.accept(c);
			waitFor("second load told", () -> o[3].calls == 2);
			// The true observers are told twice. The false ones are told once, because they are
			// gone by the second load.
			assertEquals(Arrays.asList(2, 1, 1, 2), Arrays.asList(o[0].calls, o[1].calls, o[2].calls, o[3].calls));
		}
	}

	@Test
	public void isFavoriteLoadsFavouritesOnceThenLooksUpById() {
		// Logs in and stores offer 2 as a favourite, so the server has exactly one favourite to
		// return.
		assertTrue(ApiAdapter.login("privat", "privat123"));
		ApiAdapter.addToFavorites(2, new UniversalCallback() {
			public void success(String msg) {
			}

			public void failed(String msg) {
			}
		});
		ProductContext c = new ProductContext(activity);
		List<Boolean> told = new ArrayList<Boolean>();
		// Before loading, isFavorite returns false and starts the load; the real answer arrives
		// later through the callback.
		assertFalse("not known before the favourites are loaded", c.isFavorite(product(2), told::add));
		waitFor("told after loading", () -> !told.isEmpty());
		assertEquals(Arrays.asList(true), told);
		assertEquals(1, c.getFavoriteProducts().size());

		// Once loaded, the callback runs at once with the same answer as the return value. That is
		// why told holds three entries here with no waiting.
		assertTrue(c.isFavorite(product(2), told::add));
		assertFalse(c.isFavorite(product(3), told::add));
		assertEquals(Arrays.asList(true, true, false), told);
	}

	/** Lets the favourites file be read 50 times, so that endless rounds of loads end and fail the test rather than hang it. */
	public static class ReadsCounted extends Activity {
		/**
		 * Counts openFileInput calls on this activity.
		 */
		int reads;

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			// The 51st and later reads throw FileNotFoundException, as for a missing file.
			if (++reads > 50)
				throw new FileNotFoundException(name);
			return super.openFileInput(name);
		}
	}

	@Test
	public void isFavoriteWithNoFavouritesOnTheServerTellsFalse() {
		assertTrue(ApiAdapter.login("privat", "privat123"));
		ProductContext c = new ProductContext(Robolectric.buildActivity(ReadsCounted.class).setup().get());
		List<Boolean> told = new ArrayList<Boolean>();
		// With nothing on the server the load finds no favourite, yet the callback must still be
		// told false, and only once.
		c.isFavorite(product(2), told::add);
		waitFor("told after loading", () -> !told.isEmpty());
		assertEquals(Arrays.asList(false), told);
	}
}
