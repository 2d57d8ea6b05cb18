/*
 * Checks the Category and Country look-up tables and the JSON parsers that fill them. Those tables
 * live in static fields. The Before hook snapshots every static field of both classes and the
 * After hook writes the snapshots back, so entries added here don't reach other tests. The parser
 * tests feed byte streams built by json() and then query the tables or the parser's list. They
 * show that bad entries are skipped one at a time, while good entries in the same array are still
 * kept.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import at.evterel.baudeal.models.Category;
import at.evterel.baudeal.models.Country;
import at.evterel.baudeal.models.Product;
import at.evterel.baudeal.parser.JsonCategoryParser;
import at.evterel.baudeal.parser.JsonCountryParser;
import at.evterel.baudeal.parser.JsonProductParser;
import at.evterel.baudeal.parser.JsonRegionParser;

/** Category and Country look-ups, and what the parsers do with malformed or incomplete JSON. */
public class LookupAndParserTest extends AppTestBase {

	/**
	 * Maps each static field to its value from before the test. Restoring is order-independent
	 * because each field is written back once.
	 */
	private final Map<Field, Object> saved = new HashMap<Field, Object>();

	/** Category and Country keep their data in static maps: each test here leaves them as it found them. */
	@Before
	public void saveLookups() throws Exception {
		for (Class<?> c : Arrays.asList(Category.class, Country.class)) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					Object v = f.get(null);
					// A HashMap is cloned because the look-ups add to it in place, which would
					// otherwise change the saved value too. A plain value, such as Category.max,
					// is restored simply by reassigning the field.
					saved.put(f, v instanceof HashMap ? ((HashMap<?, ?>) v).clone() : v);
				}
			}
		}
	}

	@After
	public void restoreLookups() throws Exception {
		for (Map.Entry<Field, Object> e : saved.entrySet()) {
			// Passing null as the instance works here because only static fields were saved.
			e.getKey().set(null, e.getValue());
		}
	}

	@Test
	public void categoryLookups() {
		Category.addCategory(41, "Asphalt");
		Category.addCategory(40, "Zement");
		Category.addCategory(42, "Asphalt");
		Category.addCategory(-3, "Negativ");
		List<String> all = Category.getAllCategories();
		List<String> sorted = new ArrayList<String>(all);
		Collections.sort(sorted);
		// getAllCategories is sorted and leaves out the negative id -3. A name added twice
		// resolves to the last id: "Asphalt" maps to 42, while id 41 still gives "Asphalt".
		// Unknown names give -1, and unknown ids such as 43 give "nicht kategorisiert".
		assertEquals(sorted, all);
		assertTrue(all.containsAll(Arrays.asList("Zement", "Asphalt")));
		assertFalse(all.contains(null));
		assertFalse(all.contains("Negativ"));
		assertEquals(42, Category.max);
		assertEquals(42, Category.getCategoryInt("Asphalt"));
		assertEquals("Asphalt", Category.getCategoryString(41));
		assertEquals(-1, Category.getCategoryInt("Beton"));
		assertEquals("nicht kategorisiert", Category.getCategoryString(43));
	}

	@Test
	public void countryAndRegionLookups() {
		Country.addCountry("xa", "Aland");
		Country.addCountry("at", "Österreich");
		Country.addRegion("xa", "M", "Mariehamn");
		// "Österreich" is expected first even though "Aland" was also added and sorts before it.
		assertEquals("Österreich", Country.getAllCountries().get(0));
		assertTrue(Country.getAllCountries().contains("Aland"));
		assertEquals("xa", Country.getCode("Aland"));
		assertNull(Country.getCountry("xq"));
		assertNull(Country.getCode("Atlantis"));

		assertEquals("Mariehamn", Country.getRegionName("xa", "M"));
		assertNull(Country.getRegionName("xa", "Q"));
		// An unknown country gives "" (or an empty list), while an unknown region of a known
		// country gives null. getRegionCode trims the name, so " Mariehamn " still maps to "M",
		// and a null name gives "".
		assertEquals("", Country.getRegionName("xq", "M"));
		assertEquals("M", Country.getRegionCode("xa", " Mariehamn "));
		assertEquals("", Country.getRegionCode("xq", "Mariehamn"));
		assertEquals("", Country.getRegionCode("xa", null));
		assertEquals(Arrays.asList("Mariehamn"), Country.getAllRegions("xa"));
		assertTrue(Country.getAllRegions("xq").isEmpty());
	}

	@Test
	public void categoryCountryAndRegionParsersSkipBadEntriesAndIgnoreNonArrays() {
		int max = Category.max;
		// A top-level object instead of an array is ignored as a whole, so "Keine Liste" never
		// gets id 90.
		new JsonCategoryParser().parse(json("{\"category_id\": \"90\", \"title\": \"Keine Liste\"}"));
		// Only the last entry is kept. The non-numeric id, the empty title, the missing id and the
		// bare number 7 are each skipped without ending the parse.
		new JsonCategoryParser().parse(json("[{\"category_id\": \"x\", \"title\": \"Buchstabe\"}, {\"category_id\": \"91\", \"title\": \"\"},"
				+ " {\"title\": \"Ohne Id\"}, 7, {\"category_id\": \"92\", \"title\": \"Dämmung\"}]"));
		assertEquals(92, Category.getCategoryInt("Dämmung"));
		assertEquals(-1, Category.getCategoryInt("Keine Liste"));
		assertEquals(-1, Category.getCategoryInt("Buchstabe"));
		assertEquals("nicht kategorisiert", Category.getCategoryString(91));
		// Math.max is used because the table may already hold ids above 92 from data loaded before
		// this test.
		assertEquals(Math.max(max, 92), Category.max);

		// Input that is not JSON at all passes without an exception. An empty id or a missing
		// title drops the entry, while the id "12" is kept as a string code.
		new JsonCountryParser().parse(json("nicht json"));
		new JsonCountryParser().parse(json("[{\"id\": \"\", \"title\": \"Leer\"}, {\"id\": \"xb\"}, \"xc\", {\"id\": \"12\", \"title\": \"Zahlland\"}]"));
		assertNull(Country.getCode("Leer"));
		assertEquals("12", Country.getCode("Zahlland"));

		new JsonRegionParser("xb").parse(json("{}"));
		// The regions go to the code given to the parser. "N" is dropped for its empty title, and
		// the nested array [1] is skipped.
		new JsonRegionParser("xb").parse(json("[{\"id\": \"N\", \"title\": \"\"}, [1], {\"id\": \"S\", \"title\": \"Süd\"}]"));
		assertEquals(Arrays.asList("Süd"), Country.getAllRegions("xb"));
	}

	@Test
	public void productParserFallsBackPerFieldAndDropsProductsWithoutNumericIds() {
		JsonProductParser p = new JsonProductParser();
		p.parse(json("{\"id\": \"1\"}"));
		assertTrue(p.getList().isEmpty());

		// Ids "x" and 5 (which has no category) and the plain string are dropped. Ids 1, 2 and 3
		// are kept.
		p.parse(json("[{\"id\": \"1\", \"category\": \"2\"},"
				+ " {\"id\": \"2\", \"category\": \"2\", \"price\": \"$abc\", \"image\": {\"url\": \"http://x/2.png\", \"width\": \"30\"},"
				+ "  \"additional_images\": [{\"image\": {\"url\": \"http://x/a.png\"}}, {\"bild\": 1}, {\"image\": {\"url\": \"http://x/c.png\"}}]},"
				+ " {\"id\": \"3\", \"category\": \"2\", \"price\": \"€1.234,50\", \"image\": {\"url\": \"http://x/3.png\", \"width\": \" 40 \", \"height\": \"20\"}},"
				+ " {\"id\": \"x\", \"category\": \"2\"}, {\"id\": \"5\"}, \"kein Objekt\"]"));
		p.parse(json("[{\"id\": \"6\", \"category\": \"1\", \"price\": \"\"}]"));
		List<Product> list = p.getList();
		// Four products: 1, 2 and 3 from the first call and 6 from the second, so getList
		// accumulates across parse calls.
		assertEquals(4, list.size());

		Product bare = list.get(0);
		// With no fields given, price falls back to -1, currency to "€", name to "", distance to
		// null, and the image to a default picture of 800 by 600.
		assertEquals(-1f, bare.getPrice(), 0);
		assertEquals("€", bare.getCurrency());
		assertEquals("", bare.getName());
		assertNull(bare.getDistance());
		assertTrue(bare.getImgUrl().endsWith("Angebote_Standardbild.png"));
		assertEquals(800, bare.getWidht());
		assertEquals(600, bare.getHeight());

		Product partial = list.get(1);
		// "$abc" gives currency "$" while its unparsable rest gives price -1. An image with a url
		// but no height falls back to the default picture entirely. Of the additional images, only
		// a.png is kept; the malformed entry and c.png after it are both absent.
		assertEquals("$", partial.getCurrency());
		assertEquals(-1f, partial.getPrice(), 0);
		assertTrue(partial.getImgUrl().endsWith("Angebote_Standardbild.png"));
		assertEquals(Arrays.asList("http://x/a.png"), partial.getMoreImgUrls());

		Product full = list.get(2);
		// "€1.234,50" is read with "." as the thousands separator and "," as the decimal mark,
		// giving 1234.5. The width " 40 " is trimmed to 40.
		assertEquals(1234.5f, full.getPrice(), 0.001);
		assertEquals("http://x/3.png", full.getImgUrl());
		assertEquals(40, full.getWidht());

		assertEquals(6, list.get(3).getId());
		// An empty price string also falls back to -1.
		assertEquals(-1f, list.get(3).getPrice(), 0);
	}

	private static InputStream json(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}
}
