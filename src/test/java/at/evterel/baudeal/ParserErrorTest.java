/*
 * Feeds each JSON parser broken or partial input and checks the results. Some inputs give null,
 * some give an empty search item list, and objects with missing keys leave their fields unset.
 * Every test builds its own parser, and all JSON goes through the in helper, so the literals are
 * written with single quotes.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.evterel.baudeal.models.Address;
import at.evterel.baudeal.models.Person;
import at.evterel.baudeal.models.Response;
import at.evterel.baudeal.models.SearchItem;
import at.evterel.baudeal.parser.JsonAddressParser;
import at.evterel.baudeal.parser.JsonPersonParser;
import at.evterel.baudeal.parser.JsonResponseParser;
import at.evterel.baudeal.parser.JsonSearchItemParser;

/** What the parsers make of malformed or incomplete answers of the server and the geocoder. */
@RunWith(RobolectricTestRunner.class)
public class ParserErrorTest {

	/**
	 * Single quotes become double quotes before the text is encoded as UTF-8, so no JSON literal
	 * here needs escaping. It also means no value can hold a real apostrophe.
	 */
	private static InputStream in(String json) {
		return new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void personParser() {
		JsonPersonParser p = new JsonPersonParser();
		// Person parser null cases: a bare object not wrapped in an array, an empty array, an
		// array whose first element is a string, and text that is not JSON.
		assertNull(p.parse(in("{'type':'private'}")));
		assertNull(p.parse(in("[]")));
		assertNull(p.parse(in("['x']")));
		assertNull(p.parse(in("<html>")));
		// missing keys leave their fields unset; an unknown type is a business profile
		Person anna = p.parse(in("[{'type':'private','firstname':'Anna'}]"));
		assertTrue(anna.isPrivateProfile());
		assertEquals("Anna", anna.getFirstname());
		assertNull(anna.getCity());
		assertFalse(anna.isShowAddress());
		// With no type key at all, the profile also counts as a business profile.
		Person firm = p.parse(in("[{'company_name':'Gruber'}]"));
		assertFalse(firm.isPrivateProfile());
		assertEquals("Gruber", firm.getCompanyName());
	}

	@Test
	public void searchItemParser() {
		JsonSearchItemParser p = new JsonSearchItemParser();
		// Text that is not JSON leaves the list empty rather than throwing, and the result is read
		// only through getList.
		p.parse(in("not json"));
		assertTrue(p.getList().isEmpty());
		// The shared keys every kept item needs beyond id and title. They include a price_to with
		// no digits and a zip given as the text "null".
		String full = "'price_from':'€1.500,00','price_to':'€x','country':'at','province':'W','zip':'null'";
		// Five elements, of which only the first survives. The others each differ from it by one
		// point: a bare string, an object without the shared keys, an id that is no number, and an
		// empty title.
		p.parse(in("[{'id':'1','title':'Ziegel'," + full + "}, 'x', {'id':'2','title':'Holz'}, {'id':'a','title':'Sand'," + full
				+ "}, {'id':'3','title':''," + full + "}]"));
		List<SearchItem> list = p.getList();
		assertEquals(1, list.size());
		SearchItem si = list.get(0);
		assertEquals("Ziegel", si.getTitle());
		// The German-format "€1.500,00" reads as 1500.
		assertEquals(1500f, si.getPriceFrom(), 0);
		// A price with no digits gives null, not zero.
		assertNull(si.getPriceTo());
		// A zip of "null" leaves the city code empty, not null.
		assertEquals("", si.getCityCode());
	}

	@Test
	public void responseParser() {
		JsonResponseParser p = new JsonResponseParser();
		// Response parser null cases: empty input, a plain error text, an empty array, and an
		// object that has a code but no message or id.
		assertNull(p.parse(in("")));
		assertNull(p.parse(in("Error 500")));
		assertNull(p.parse(in("[]")));
		assertNull(p.parse(in("{'code':'100006'}")));
		// Leading whitespace before the array is accepted, and the array's first object is the
		// answer.
		Response r = p.parse(in(" [{'code':'100006','message':'ok','id':'neu'}]"));
		assertEquals("100006", r.getCode());
		assertEquals("ok", r.getMsg());
		// An id that is no number gives -1 as the product id.
		assertEquals(-1, r.getProductId());
		// Unlike the person parser, a bare object is accepted here when code, message and id are
		// all present.
		assertEquals(7, p.parse(in("{'code':'1','message':'m','id':'7'}")).getProductId());
	}

	@Test
	public void addressParser() {
		JsonAddressParser p = new JsonAddressParser();
		// Address parser null cases: HTML, an empty results array, and a result without
		// address_components.
		assertNull(p.parse(in("<html>")));
		assertNull(p.parse(in("{'results':[],'status':'ZERO_RESULTS'}")));
		assertNull(p.parse(in("{'results':[{'formatted_address':'Wien'}]}")));
		Address a = p.parse(in("{'results':[{'address_components':[{'long_name':'12/3a','types':['street_number']},"
				+ "{'long_name':'Kärntner Straße'}, {'long_name':'Wien','types':['locality','political']}]}]}"));
		// Only the leading digits of "12/3a" are kept.
		assertEquals("12", a.getStreetNumber());
		// The component with no types fills nothing, so the street stays empty rather than null.
		assertEquals("", a.getStreet());
		// A component typed locality fills the city even when it carries a second type.
		assertEquals("Wien", a.getCity());
	}
}
