package apistub;

/*
 * Stand-in for the app's API server (api.example), Google's geocoder (maps.googleapis.com) and the
 * files on shop.example, for tests and the start command. State lives in memory, seeded from
 * stubs/seed.json; stubs/hosts points those names at 127.0.0.1, and this listens on port 80 where api.example points,
 * and on port 443 with the self-signed certificate for api.example in stubs/api-example.p12 (password "apistub"),
 * which the test JVM trusts; logins and registrations with their passwords are taken only there.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStubServer implements HttpHandler {

	private static final String COOKIE = "SESSbaudeal";
	private static final String FILES = "http://api.example/bd/files/";
	private static final List<String> EDIT_KEYS = Arrays.asList("title", "description", "category", "price", "street",
			"location_additional", "zip", "city", "country", "province");
	private static final List<String> PROFILE_KEYS = Arrays.asList("salutation", "firstname", "lastname", "street", "zip",
			"city", "country", "phone", "cell", "fax", "homepage", "show_address_on_angebot");
	private static final List<String> TERM_KEYS = Arrays.asList("title", "price_from", "price_to", "country", "province", "zip");
	private static final List<String> LISTS = Arrays.asList("/bd/api/user/profile", "/bd/api/favoriten",
			"/bd/api/meine_angebote", "/bd/api/suchagentbegriffe");
	private static final Object LOCK = new Object();
	/** Robolectric loads test classes once per sandbox; the server and its state live in the JVM's own copy. */
	private static final Class<?> HOME = home();

	private static boolean started;
	private static JSONObject seed;
	private static Map<String, Map<String, String>> users;
	private static Map<String, String> sessions;
	private static Map<Integer, Map<String, String>> offers;
	private static Map<Integer, List<byte[]>> images;
	private static Map<String, Set<Integer>> favourites;
	private static Map<String, List<Map<String, String>>> terms;
	private static List<Map<String, String>> messages;
	private static int nextOffer;
	private static int nextTerm;
	private static volatile boolean offline;

	/** Starts the server once per JVM, on daemon threads. */
	public static void ensureStarted() throws IOException {
		if (HOME != null) {
			delegate("ensureStarted");
			return;
		}
		synchronized (LOCK) {
			if (started) {
				return;
			}
			reset();
			final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 80), 0);
			final HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 443), 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
			for (HttpServer s : Arrays.asList(server, secure)) {
				s.createContext("/", new ApiStubServer());
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "api-stub");
					t.setDaemon(true);
					return t;
				}));
				// the dispatcher thread takes its daemon flag from the thread that starts it
				Thread starter = new Thread(s::start);
				starter.setDaemon(true);
				starter.start();
				try {
					starter.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			started = true;
		}
	}

	/** The TLS context of port 443: api.example's key and certificate from stubs/api-example.p12. */
	private static SSLContext tls() throws IOException {
		try {
			char[] password = "apistub".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream("stubs/api-example.p12")) {
				keys.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			return tls;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Drops all state and sessions and reseeds from the seed file. */
	public static void reset() throws IOException {
		if (HOME != null) {
			delegate("reset");
			return;
		}
		synchronized (LOCK) {
			try {
				String text = new String(Files.readAllBytes(Paths.get(System.getProperty("apistub.seed", "stubs/seed.json"))),
						StandardCharsets.UTF_8);
				seed = new JSONObject(text.replaceAll("(?m)^\\s*//.*$", ""));
				users = new LinkedHashMap<String, Map<String, String>>();
				sessions = new HashMap<String, String>();
				offers = new LinkedHashMap<Integer, Map<String, String>>();
				images = new HashMap<Integer, List<byte[]>>();
				favourites = new HashMap<String, Set<Integer>>();
				terms = new HashMap<String, List<Map<String, String>>>();
				messages = new ArrayList<Map<String, String>>();
				nextOffer = 1;
				nextTerm = 1;
				offline = false;
				JSONArray a = seed.getJSONArray("users");
				for (int i = 0; i < a.length(); i++) {
					Map<String, String> u = map(a.getJSONObject(i));
					u.put("uid", i + 1 + "");
					users.put(u.get("username"), u);
				}
				JSONArray places = seed.getJSONArray("places");
				a = seed.getJSONArray("offers");
				for (int i = 0; i < a.length(); i++) {
					JSONObject s = a.getJSONObject(i);
					Map<String, String> o = map(s);
					o.keySet().removeAll(Arrays.asList("place", "colors", "width", "height"));
					Map<String, String> p = map(places.getJSONObject(s.getInt("place")));
					o.put("street", p.get("street") + " " + p.get("number"));
					for (String k : Arrays.asList("zip", "city", "country", "province", "lat", "lon")) {
						o.put(k, p.get(k));
					}
					List<byte[]> imgs = new ArrayList<byte[]>();
					for (String c : s.getString("colors").split(",")) {
						imgs.add(png(s.getInt("width"), s.getInt("height"), Color.decode(c)));
					}
					addOffer(o, o.get("owner"), imgs);
				}
			} catch (JSONException e) {
				throw new IOException("stubs/seed.json: " + e.getMessage(), e);
			}
		}
	}

	/** While offline, every request is dropped unanswered, as a lost connection does; reset ends it. */
	public static void setOffline(boolean off) {
		if (HOME != null) {
			delegate("setOffline", off);
			return;
		}
		offline = off;
	}

	/** The offers as stored (price as sent, lat/lon, owner, image and abuse report counts). */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> offers() {
		if (HOME != null) {
			return (List<Map<String, String>>) delegate("offers");
		}
		synchronized (LOCK) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (Map<String, String> o : offers.values()) {
				Map<String, String> copy = new LinkedHashMap<String, String>(o);
				copy.put("images", images.get(Integer.valueOf(o.get("id"))).size() + "");
				list.add(copy);
			}
			return list;
		}
	}

	/** A user's data as stored, password included; null for an unknown user. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> user(String username) {
		if (HOME != null) {
			return (Map<String, String>) delegate("user", username);
		}
		synchronized (LOCK) {
			Map<String, String> u = users.get(username);
			return u == null ? null : new LinkedHashMap<String, String>(u);
		}
	}

	@SuppressWarnings("unchecked")
	public static List<Integer> favourites(String username) {
		if (HOME != null) {
			return (List<Integer>) delegate("favourites", username);
		}
		synchronized (LOCK) {
			return new ArrayList<Integer>(favs(username));
		}
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> searchTerms(String username) {
		if (HOME != null) {
			return (List<Map<String, String>>) delegate("searchTerms", username);
		}
		synchronized (LOCK) {
			return new ArrayList<Map<String, String>>(terms(username));
		}
	}

	/** Messages sent to sellers through contact_author. */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> messages() {
		if (HOME != null) {
			return (List<Map<String, String>>) delegate("messages");
		}
		synchronized (LOCK) {
			return new ArrayList<Map<String, String>>(messages);
		}
	}

	private static Class<?> home() {
		try {
			Class<?> c = Class.forName(ApiStubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
			return c == ApiStubServer.class ? null : c;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static Object delegate(String name, Object... args) {
		try {
			for (Method m : HOME.getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					return m.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (offline) {
			ex.close();
			return;
		}
		try {
			synchronized (LOCK) {
				route(ex, ex.getRequestURI().getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String path) throws Exception {
		if (path.startsWith("/bd/files/")) {
			String[] p = path.split("/");
			List<byte[]> imgs = images.get(Integer.valueOf(p[3]));
			int idx = p[4].equals("thumb") ? 0 : Integer.parseInt(p[4]);
			if (imgs == null || idx >= imgs.size() || imgs.get(idx) == null) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				byte[] b = imgs.get(idx);
				send(ex, 200, b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b);
			}
			return;
		}
		if (path.endsWith(".pdf")) {
			send(ex, 200, "application/pdf", pdf(path.substring(path.lastIndexOf('/') + 1)));
			return;
		}
		if (path.startsWith("/sites/") && path.endsWith(".png")) {
			send(ex, 200, "image/png", png(800, 600, Color.LIGHT_GRAY));
			return;
		}
		if (path.equals("/maps/api/geocode/json")) {
			geocode(ex);
			return;
		}
		Map<String, String> f = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		readForm(ex, f, files);
		String user = sessionUser(ex);
		switch (path) {
		case "/bd/api/kategorien":
			json(ex, 200, seed.getJSONArray("categories"));
			return;
		case "/bd/api/countries":
			json(ex, 200, seed.getJSONArray("countries"));
			return;
		case "/bd/api/provinces":
			JSONArray regions = seed.getJSONObject("provinces").optJSONArray(f.get("country") + "");
			json(ex, 200, regions == null ? new JSONArray() : regions);
			return;
		case "/bd/api/angebote":
			wall(ex, f);
			return;
		case "/api/user/login":
			login(ex, f);
			return;
		case "/api/system/connect.json":
			JSONObject u = new JSONObject();
			JSONObject roles = new JSONObject();
			if (user == null) {
				u.put("uid", 0);
				roles.put("1", "anonymous user");
			} else {
				u.put("uid", users.get(user).get("uid"));
				u.put("name", user);
				roles.put("2", "authenticated user");
			}
			u.put("roles", roles);
			json(ex, 200, new JSONObject().put("sessid", user == null ? "" : cookie(ex)).put("user", u));
			return;
		case "/bd/api/user/register":
			register(ex, f);
			return;
		case "/bd/api/angebot/contact_author":
			contact(ex, f);
			return;
		default:
		}
		if (user == null) {
			if (path.endsWith("/logout")) {
				json(ex, 406, new JSONArray().put("Sie sind nicht angemeldet."));
			} else if (LISTS.contains(path)) {
				json(ex, 403, new JSONArray());
			} else {
				reply(ex, 403, "200001", "Nur für angemeldete Nutzer.", null);
			}
			return;
		}
		Map<String, String> offer = f.containsKey("id") && path.contains("/angebot/") ? offers.get(toInt(f.get("id"))) : null;
		switch (path) {
		case "/api/user/logout":
			sessions.remove(cookie(ex));
			json(ex, 200, new JSONArray().put(true));
			break;
		case "/bd/api/user/profile":
			Map<String, String> p = new LinkedHashMap<String, String>(users.get(user));
			p.remove("password");
			json(ex, 200, new JSONArray().put(new JSONObject(p)));
			break;
		case "/bd/api/user/profile/update":
			copy(f, users.get(user), PROFILE_KEYS);
			reply(ex, 200, "100012", "Ihre Daten wurden gespeichert.", null);
			break;
		case "/bd/api/favoriten":
			JSONArray fa = new JSONArray();
			for (Integer id : favs(user)) {
				fa.put(offerJson(offers.get(id), null));
			}
			json(ex, 200, fa);
			break;
		case "/bd/api/meine_angebote":
			JSONArray mine = new JSONArray();
			for (Map<String, String> o : offers.values()) {
				if (user.equals(o.get("owner"))) {
					mine.put(offerJson(o, null));
				}
			}
			json(ex, 200, mine);
			break;
		case "/bd/api/suchagentbegriffe":
			JSONArray ts = new JSONArray();
			for (Map<String, String> t : terms(user)) {
				JSONObject j = new JSONObject(new LinkedHashMap<String, String>(t));
				j.put("price_from", price(t.get("price_from")));
				j.put("price_to", price(t.get("price_to")));
				ts.put(j);
			}
			json(ex, 200, ts);
			break;
		case "/bd/api/suchagentbegriff/create":
			if (isEmpty(f.get("title"))) {
				reply(ex, 400, "200003", "Bitte geben Sie einen Suchbegriff ein.", null);
				break;
			}
			Map<String, String> t = new LinkedHashMap<String, String>();
			t.put("id", nextTerm++ + "");
			for (String k : TERM_KEYS) {
				t.put(k, "");
			}
			copy(f, t, TERM_KEYS);
			terms(user).add(t);
			reply(ex, 200, "100014", "Der Suchbegriff wurde gespeichert.", Integer.valueOf(t.get("id")));
			break;
		case "/bd/api/suchagentbegriff/update":
		case "/bd/api/suchagentbegriff/delete":
			Map<String, String> term = null;
			for (Map<String, String> m : terms(user)) {
				if (m.get("id").equals(f.get("id"))) {
					term = m;
				}
			}
			if (term == null) {
				reply(ex, 404, "200002", "Der Suchbegriff wurde nicht gefunden.", null);
			} else if (path.endsWith("update")) {
				copy(f, term, TERM_KEYS);
				reply(ex, 200, "100015", "Der Suchbegriff wurde geändert.", null);
			} else {
				terms(user).remove(term);
				reply(ex, 200, "100016", "Der Suchbegriff wurde gelöscht.", null);
			}
			break;
		case "/bd/api/angebot/create":
			if (isEmpty(f.get("title")) || !categoryExists(f.get("category")) || files.get("main_image") == null) {
				reply(ex, 400, "200003", "Bitte geben Sie Titel, Kategorie und ein Foto an.", null);
				break;
			}
			Map<String, String> o = new LinkedHashMap<String, String>();
			copy(f, o, EDIT_KEYS);
			o.put("created", new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date()));
			locate(o);
			List<byte[]> imgs = new ArrayList<byte[]>();
			imgs.add(files.get("main_image"));
			int id = addOffer(o, user, imgs);
			reply(ex, 200, "100006", "Ihr Angebot wurde angelegt.", id);
			break;
		default:
			offerAction(ex, path, f, files, user, offer);
		}
	}

	private void offerAction(HttpExchange ex, String path, Map<String, String> f, Map<String, byte[]> files, String user,
			Map<String, String> offer) throws Exception {
		if (!path.startsWith("/bd/api/angebot/")) {
			reply(ex, 404, "200002", "Unbekannte Anfrage.", null);
			return;
		}
		if (offer == null) {
			reply(ex, 404, "200002", "Das Angebot wurde nicht gefunden.", null);
			return;
		}
		Integer id = Integer.valueOf(offer.get("id"));
		switch (path) {
		case "/bd/api/angebot/flag_favorite":
			favs(user).add(id);
			reply(ex, 200, "100003", "Das Angebot wurde zu Ihren Favoriten hinzugefügt.", null);
			return;
		case "/bd/api/angebot/unflag_favorite":
			if (favs(user).remove(id)) {
				reply(ex, 200, "100004", "Das Angebot wurde aus Ihren Favoriten entfernt.", null);
			} else {
				reply(ex, 404, "200002", "Das Angebot ist nicht in Ihren Favoriten.", null);
			}
			return;
		case "/bd/api/angebot/report_abuse":
			offer.put("abuse_reports", toInt(offer.get("abuse_reports")) + 1 + "");
			reply(ex, 200, "100005", "Danke, das Angebot wurde gemeldet.", null);
			return;
		default:
		}
		if (!user.equals(offer.get("owner"))) {
			reply(ex, 403, "200005", "Das ist nicht Ihr Angebot.", null);
			return;
		}
		switch (path) {
		case "/bd/api/angebot/add_additional_image":
			if (files.get("additional_image") == null) {
				reply(ex, 400, "200003", "Es wurde kein Bild gesendet.", null);
			} else {
				images.get(id).add(files.get("additional_image"));
				reply(ex, 200, "100010", "Das Bild wurde hinzugefügt.", id);
			}
			break;
		case "/bd/api/angebot/update":
			if (f.containsKey("category") && !categoryExists(f.get("category"))) {
				reply(ex, 400, "200003", "Unbekannte Kategorie.", null);
				break;
			}
			copy(f, offer, EDIT_KEYS);
			locate(offer);
			reply(ex, 200, "100007", "Ihr Angebot wurde gespeichert.", id);
			break;
		case "/bd/api/angebot/delete":
			offers.remove(id);
			images.remove(id);
			for (Set<Integer> s : favourites.values()) {
				s.remove(id);
			}
			reply(ex, 200, "100008", "Ihr Angebot wurde gelöscht.", id);
			break;
		default:
			reply(ex, 404, "200002", "Unbekannte Anfrage.", null);
		}
	}

	/** The offers, of the category if given, nearest first with their distance when lat and lon are given, else newest first. */
	private void wall(HttpExchange ex, Map<String, String> f) throws Exception {
		final double[] pos = f.containsKey("lat") && f.containsKey("lon")
				? new double[] { Double.parseDouble(f.get("lat")), Double.parseDouble(f.get("lon")) } : null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> o : offers.values()) {
			if (!f.containsKey("category") || o.get("category").equals(f.get("category"))) {
				list.add(0, o);
			}
		}
		if (pos != null) {
			list.sort((a, b) -> Double.compare(distance(a, pos), distance(b, pos)));
		}
		JSONArray out = new JSONArray();
		for (Map<String, String> o : list) {
			out.put(offerJson(o, pos));
		}
		json(ex, 200, out);
	}

	private void login(HttpExchange ex, Map<String, String> f) throws Exception {
		if (!(ex instanceof HttpsExchange)) {
			json(ex, 403, new JSONArray().put("Passwörter nur über HTTPS."));
			return;
		}
		Map<String, String> u = users.get(f.get("username") + "");
		if (u == null || !u.get("password").equals(f.get("password"))) {
			json(ex, 401, new JSONArray().put("Falscher Benutzername oder falsches Passwort."));
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, u.get("username"));
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; path=/");
		JSONObject user = new JSONObject().put("uid", u.get("uid")).put("name", u.get("username"));
		json(ex, 200, new JSONObject().put("sessid", token).put("session_name", COOKIE).put("user", user));
	}

	private void register(HttpExchange ex, Map<String, String> f) throws Exception {
		if (!(ex instanceof HttpsExchange)) {
			reply(ex, 403, "200001", "Passwörter nur über HTTPS.", null);
			return;
		}
		if (isEmpty(f.get("username")) || isEmpty(f.get("email")) || isEmpty(f.get("password"))) {
			reply(ex, 400, "200003", "Bitte geben Sie Benutzername, E-Mail-Adresse und Passwort an.", null);
			return;
		}
		if (users.containsKey(f.get("username"))) {
			reply(ex, 409, "200004", "Der Benutzername ist bereits vergeben.", null);
			return;
		}
		for (Map<String, String> u : users.values()) {
			if (u.get("email").equalsIgnoreCase(f.get("email"))) {
				reply(ex, 409, "200004", "Die E-Mail-Adresse ist bereits registriert.", null);
				return;
			}
		}
		Map<String, String> u = new LinkedHashMap<String, String>();
		u.put("type", "private");
		copy(f, u, Arrays.asList("username", "password", "email"));
		copy(f, u, PROFILE_KEYS);
		u.put("uid", users.size() + 1 + "");
		users.put(u.get("username"), u);
		reply(ex, 200, "100013", "Vielen Dank für Ihre Registrierung.", null);
	}

	private void contact(HttpExchange ex, Map<String, String> f) throws Exception {
		Map<String, String> o = offers.get(toInt(f.get("id")));
		if (o == null) {
			reply(ex, 404, "200002", "Das Angebot wurde nicht gefunden.", null);
			return;
		}
		if (isEmpty(f.get("from_email")) || isEmpty(f.get("message"))) {
			reply(ex, 400, "200003", "Bitte geben Sie Ihre E-Mail-Adresse und eine Nachricht an.", null);
			return;
		}
		Map<String, String> m = new LinkedHashMap<String, String>(f);
		m.put("to", users.get(o.get("owner")).get("email"));
		messages.add(m);
		reply(ex, 200, "100009", "Ihre Nachricht wurde an den Anbieter gesendet.", null);
	}

	/** Answers the seed place nearest to latlng as Google's geocoder does. */
	private void geocode(HttpExchange ex) throws Exception {
		// Only latlng is read and no key is checked, while Google's Geocoding API answers
		// REQUEST_DENIED without a valid key.
		String q = ex.getRequestURI().getRawQuery();
		Map<String, String> f = new HashMap<String, String>();
		decode(q == null ? "" : q, f);
		JSONArray results = new JSONArray();
		String[] ll = (f.get("latlng") + "").split(",");
		// A missing latlng ("null" splits into one part) or one with three parts gives
		// ZERO_RESULTS here. A part that is not a number makes parseDouble throw, so handle()
		// answers 500. Google answers both cases with status INVALID_REQUEST.
		if (ll.length == 2) {
			double[] pos = { Double.parseDouble(ll[0]), Double.parseDouble(ll[1]) };
			Map<String, String> best = null;
			JSONArray places = seed.getJSONArray("places");
			// Any position, however far, gets the nearest seed place, and at most one result comes
			// back. Google's reverse geocoding returns the real address in several results ordered
			// from most to least precise.
			for (int i = 0; i < places.length(); i++) {
				Map<String, String> p = map(places.getJSONObject(i));
				if (best == null || distance(p, pos) < distance(best, pos)) {
					best = p;
				}
			}
			if (best != null) {
				JSONArray c = new JSONArray();
				c.put(component(best.get("number"), best.get("number"), "street_number"));
				c.put(component(best.get("street"), best.get("street"), "route"));
				c.put(component(best.get("city"), best.get("city"), "locality", "political"));
				c.put(component(title(seed.getJSONObject("provinces").getJSONArray(best.get("country")), best.get("province")),
						best.get("province"), "administrative_area_level_1", "political"));
				c.put(component(title(seed.getJSONArray("countries"), best.get("country")), best.get("country").toUpperCase(),
						"country", "political"));
				c.put(component(best.get("zip"), best.get("zip"), "postal_code"));
				// The result has no geometry or place_id, which every result from Google's
				// Geocoding API carries.
				JSONObject r = new JSONObject().put("address_components", c);
				r.put("formatted_address", best.get("street") + " " + best.get("number") + ", " + best.get("zip") + " "
						+ best.get("city"));
				r.put("types", new JSONArray().put("street_address"));
				results.put(r);
			}
		}
		json(ex, 200, new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS"));
	}

	private static JSONObject component(String longName, String shortName, String... types) throws JSONException {
		JSONArray t = new JSONArray();
		for (String s : types) {
			t.put(s);
		}
		return new JSONObject().put("long_name", longName).put("short_name", shortName).put("types", t);
	}

	private static String title(JSONArray list, String id) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("id").equals(id)) {
				return list.getJSONObject(i).getString("title");
			}
		}
		return id;
	}

	private static JSONObject offerJson(Map<String, String> o, double[] pos) throws JSONException {
		JSONObject j = new JSONObject();
		for (String k : EDIT_KEYS) {
			j.put(k, o.get(k) == null ? "" : o.get(k));
		}
		j.put("id", o.get("id"));
		j.put("author", o.get("author"));
		j.put("created", o.get("created"));
		j.put("price", price(o.get("price")));
		j.put("location_name", (j.getString("zip") + " " + j.getString("city")).trim());
		if (o.get("lat") != null) {
			j.put("latitude", Double.parseDouble(o.get("lat")));
			j.put("longitude", Double.parseDouble(o.get("lon")));
			if (pos != null) {
				j.put("distance", Math.round(distance(o, pos)));
			}
		}
		String id = o.get("id");
		j.put("url", "http://shop.example/angebot/" + id);
		List<byte[]> imgs = images.get(Integer.valueOf(id));
		j.put("thumb", FILES + id + "/thumb");
		j.put("image", new JSONObject().put("url", FILES + id + "/0").put("width", o.get("image_width"))
				.put("height", o.get("image_height")));
		JSONArray more = new JSONArray();
		for (int i = 1; i < imgs.size(); i++) {
			more.put(new JSONObject().put("image", new JSONObject().put("url", FILES + id + "/" + i)));
		}
		j.put("additional_images", more);
		return j;
	}

	private static int addOffer(Map<String, String> o, String owner, List<byte[]> imgs) throws IOException {
		int id = nextOffer++;
		Map<String, String> u = users.get(owner);
		String company = u.get("company_name");
		o.put("id", id + "");
		o.put("owner", owner);
		o.put("author", !isEmpty(company) ? company
				: ((u.get("firstname") + "").replace("null", "") + " " + (u.get("lastname") + "").replace("null", "")).trim());
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(imgs.get(0)));
		o.put("image_width", img == null ? "800" : img.getWidth() + "");
		o.put("image_height", img == null ? "600" : img.getHeight() + "");
		offers.put(id, o);
		images.put(id, imgs);
		return id;
	}

	/** Gives an offer the coordinates of the seed place with its zip, else its city. */
	private static void locate(Map<String, String> o) throws JSONException {
		JSONArray places = seed.getJSONArray("places");
		for (String key : Arrays.asList("zip", "city")) {
			for (int i = 0; i < places.length(); i++) {
				JSONObject p = places.getJSONObject(i);
				if (p.getString(key).equalsIgnoreCase(o.get(key) + "")) {
					o.put("lat", p.getString("lat"));
					o.put("lon", p.getString("lon"));
					return;
				}
			}
		}
	}

	/** Metres between an offer or place (lat, lon) and a position; unknown coordinates sort last. */
	private static double distance(Map<String, String> o, double[] pos) {
		if (o.get("lat") == null) {
			return Double.MAX_VALUE;
		}
		double lat1 = Math.toRadians(Double.parseDouble(o.get("lat")));
		double lat2 = Math.toRadians(pos[0]);
		double dLon = Math.toRadians(pos[1] - Double.parseDouble(o.get("lon")));
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** "€1.234,56" from a number as the app sends it; "" for none. */
	private static String price(String value) {
		if (isEmpty(value)) {
			return "";
		}
		NumberFormat nf = NumberFormat.getInstance(Locale.GERMANY);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		return "\u20ac" + nf.format(Double.parseDouble(value));
	}

	private static boolean categoryExists(String id) throws JSONException {
		JSONArray c = seed.getJSONArray("categories");
		for (int i = 0; i < c.length(); i++) {
			if (c.getJSONObject(i).getString("category_id").equals(id)) {
				return true;
			}
		}
		return false;
	}

	private static Set<Integer> favs(String user) {
		if (!favourites.containsKey(user)) {
			favourites.put(user, new LinkedHashSet<Integer>());
		}
		return favourites.get(user);
	}

	private static List<Map<String, String>> terms(String user) {
		if (!terms.containsKey(user)) {
			terms.put(user, new ArrayList<Map<String, String>>());
		}
		return terms.get(user);
	}

	private static String cookie(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		for (String c : (header == null ? "" : header).split(";")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(COOKIE)) {
				return kv[1];
			}
		}
		return null;
	}

	private static String sessionUser(HttpExchange ex) {
		String token = cookie(ex);
		return token == null ? null : sessions.get(token);
	}

	/** Reads a url-encoded or multipart body; of a repeated field the first value counts. */
	private static void readForm(HttpExchange ex, Map<String, String> f, Map<String, byte[]> files) throws Exception {
		final byte[] body = ex.getRequestBody().readAllBytes();
		final String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/")) {
			decode(new String(body, StandardCharsets.ISO_8859_1), f);
			return;
		}
		RequestContext ctx = new RequestContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			public String getContentType() {
				return type;
			}

			public int getContentLength() {
				return body.length;
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream(body);
			}
		};
		for (FileItemIterator it = new FileUpload().getItemIterator(ctx); it.hasNext();) {
			FileItemStream item = it.next();
			byte[] data = item.openStream().readAllBytes();
			if (item.isFormField()) {
				f.putIfAbsent(item.getFieldName(), new String(data, StandardCharsets.UTF_8));
			} else {
				files.put(item.getFieldName(), data);
			}
		}
	}

	private static void decode(String s, Map<String, String> f) throws IOException {
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].length() > 0) {
				f.putIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
	}

	private static void copy(Map<String, String> from, Map<String, String> to, List<String> keys) {
		for (String k : keys) {
			if (from.containsKey(k)) {
				to.put(k, from.get(k));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> map(JSONObject j) throws JSONException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Iterator<String> it = j.keys(); it.hasNext();) {
			String k = it.next();
			m.put(k, j.getString(k));
		}
		return m;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static Integer toInt(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static void reply(HttpExchange ex, int status, String code, String msg, Integer id) throws Exception {
		JSONObject j = new JSONObject().put("code", code).put("message", msg);
		if (id != null) {
			j.put("id", id.toString());
		}
		json(ex, status, j);
	}

	private static void json(HttpExchange ex, int status, Object json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	private static byte[] png(int width, int height, Color color) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				img.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A one-page PDF naming the requested file. */
	private static byte[] pdf(String name) {
		String text = "(Platzhalter: " + name.replaceAll("[()\\\\]", "") + ") Tj";
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + (text.length() + 26) + " >>\nstream\nBT /F1 18 Tf 72 760 Td " + text + " ET\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", sb.length()));
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int start = sb.length();
		sb.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
