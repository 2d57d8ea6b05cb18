/*
 * Wraps the app's backend calls as blocking static HTTP requests. Each method builds a
 * form-encoded or multipart POST (or one GET), runs it with Apache HttpClient, and hands back raw
 * body text, a parsed Response/Person/Address, or an outcome sent to a UniversalCallback.
 * Catalogue calls use a fresh DefaultHttpClient each time. Account calls reuse the client that
 * login stores in loggedInClient, whose cookie store carries the session, and logout clears it.
 * Errors are printed and turned into "", null, false or uc.failed instead of being thrown.
 */
package at.evterel.baudeal.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import at.evterel.baudeal.models.Address;
import at.evterel.baudeal.models.ContactMsg;
import at.evterel.baudeal.models.Person;
import at.evterel.baudeal.models.Product;
import at.evterel.baudeal.models.Response;
import at.evterel.baudeal.models.SearchItem;
import at.evterel.baudeal.models.UploadProductWrapper;
import at.evterel.baudeal.parser.JsonAddressParser;
import at.evterel.baudeal.parser.JsonPersonParser;
import at.evterel.baudeal.parser.JsonResponseParser;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.TimeLogger;
import at.evterel.baudeal.util.UniversalCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds no state except loggedInClient. Every method is static and blocks on the network, and none
 * of them passes a checked exception to its caller.
 */
public class ApiAdapter {

	/**
	 * Session holder shared by all account-bound calls. Only login sets it, after an HTTP 200, and
	 * only a successful logout resets it to null. Reusing this one DefaultHttpClient sends its
	 * stored cookies with each request. Each method copies it into a local first, so a concurrent
	 * logout cannot make it null between the null check and execute.
	 */
	public static HttpClient loggedInClient = null;
	/**
	 * Twelve seconds, in milliseconds. Only getProductsByCatAndPos and sendMsg apply it; every
	 * other request keeps the client's default timeouts.
	 */
	private static final int connectionTimeOut = 12000;

	/**
	 * Fetches the unfiltered offer list by sending an empty form POST on a new client and returns
	 * the body as text for a caller to parse. An IOException is printed and "" is returned, so an
	 * empty result means either failure or an empty body.
	 */
	public static String getAllProducts() {

		InputStream is = new InputStream() {

			@Override
			public int read() throws IOException {
				return 0;
			}

		};

		try {

			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost("http://api.example/bd/api/angebote");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// Whatever status comes back, the body that follows is read and returned as text.
			HttpResponse response = httpclient.execute(httpPost);
			DebugLog.log("trans", "post finished");
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			// readLine strips each line terminator and the loop appends the system separator
			// instead. A body "a\r\nb" therefore comes back as "a" + NL + "b" + NL, and any
			// non-empty result ends with a separator.
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				sb.append(line + NL);
			}
			reader.close();
			is.close();

			return sb.toString();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return "";
	}

	/**
	 * Reverse-geocodes a coordinate pair with a GET to a public geocoding JSON service, asking for
	 * German results, on a fresh client. JsonAddressParser reads the stream directly into an
	 * Address. An IOException leaves the result null.
	 */
	public static Address getLatLongAddress(double lat, double longi) {
		Address ad = null;

		// The doubles are concatenated through Double.toString, which ignores the device locale,
		// so the query always uses '.' decimals. For example, lat 48.2 and longi 16.37 give
		// "latlng=48.2,16.37".
		HttpGet httpGet = new HttpGet(
				"http://maps.googleapis.com/maps/api/geocode/json?latlng="
						+ lat + "," + longi + "&sensor=true&language=de");
		DebugLog.log("location", "uri: " + httpGet.getURI());
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;

		try {
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();

			JsonAddressParser json = new JsonAddressParser();

			ad = json.parse(stream);
			stream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return ad;

	}

	/**
	 * Fetches offers filtered by category and position. Each filter is sent only when it is
	 * strictly greater than 0, so 0 means no filter: cat 3 with both coordinates 0 posts only
	 * category=3. Unlike the other text getters, any Exception yields the literal "error" rather
	 * than "", which lets callers tell failure apart from an empty body.
	 */
	public static String getProductsByCatAndPos(int cat, double longitude,
			double latitude) {
		DebugLog.log("trans", "get products");

		DebugLog.log("get", "long: " + longitude + " lat: " + latitude
				+ " cat: " + cat);

		InputStream is = new InputStream() {

			@Override
			public int read() throws IOException {
				return 0;
			}

		};
		try {
			HttpClient httpclient = new DefaultHttpClient();
			// The parameter types matter. HttpClient reads these values back through
			// getIntParameter and getLongParameter, which cast them. The connection-manager
			// timeout must stay a Long and the others Integers, or the cast throws a
			// ClassCastException during execute.
			httpclient.getParams().setParameter("http.socket.timeout", new Integer(connectionTimeOut));
			httpclient.getParams().setParameter("http.connection.timeout", new Integer(connectionTimeOut));
			httpclient.getParams().setParameter("http.connection-manager.timeout", new Long(connectionTimeOut));
			httpclient.getParams().setParameter("http.protocol.head-body-timeout", connectionTimeOut);

			HttpPost httpPost = new HttpPost("http://api.example/bd/api/angebote");
			// adding parameter

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			if (latitude > 0) {
				DebugLog.log("get", "add lat");
				// latitude + "" goes through Double.toString, so 48.2 is sent as "48.2" whatever
				// the locale.
				nameValuePairs
						.add(new BasicNameValuePair("lat", latitude + ""));
			}
			if (longitude > 0) {
				DebugLog.log("get", "add long");
				nameValuePairs.add(new BasicNameValuePair("lon", longitude + ""));
			}
			if (cat > 0) {
				DebugLog.log("get", "add cat");
				nameValuePairs.add(new BasicNameValuePair("category", cat + ""));
			}
			// UTF-8 percent-escapes any non-ASCII value. When no filter passes, the form is empty,
			// which is the same body getAllProducts sends.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = httpclient.execute(httpPost);

			HttpEntity entity = response.getEntity();
			is = entity.getContent();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				sb.append(line + NL);
			}
			reader.close();
			is.close();

			return sb.toString();
		} catch (Exception e) {
			// Catching Exception covers timeouts from the settings above as well as unchecked
			// errors; all of them end in "error".
			return "error";
		}

	}

	/**
	 * Returns a fixed array of three literal strings without sending any request. A new array is
	 * built on every call.
	 */
	public static String[] getStoredSearches() {
		return new String[] { "Begriff 1",
				"Begriff 2", "Begriff 3" };
	}

	/**
	 * Fetches the category list as raw text on a fresh client. On success the callback is never
	 * invoked, and the caller uses the return value. On IOException, uc.failed("") is called and
	 * "" is also returned, so uc is only touched on failure.
	 */
	public static String getCategories(final UniversalCallback uc) {
		DebugLog.log("trans", "getcategories");

		InputStream is = new InputStream() {

			@Override
			public int read() throws IOException {
				return 0;
			}

		};

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("http://api.example/bd/api/kategorien");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// The two TimeLogger marks bracket only execute, so the logged gap covers the request
			// up to the response head, not the body download that follows.
			TimeLogger.logElapsedTime("before post");
			HttpResponse response = httpclient.execute(httpPost);
			TimeLogger.logElapsedTime("after post");
			DebugLog.log("trans", "categories post finished");
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				sb.append(line + NL);
			}
			reader.close();

			String result = sb.toString();
			is.close();

			return result;
		} catch (IOException ex) {
			ex.printStackTrace();
			uc.failed("");
		}

		return "";
	}

	/**
	 * Posts a contact message on a fresh client with the 12-second timeouts. The parsed server
	 * reply decides the outcome: code "100009" goes to uc.success and any other code to uc.failed,
	 * both carrying the server's message. An IOException gives the fixed German failure text, and
	 * nothing is returned.
	 */
	public static void sendMsg(UniversalCallback uc, ContactMsg msg) {
		DebugLog.log("trans", "getcategories");

		try {
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter("http.socket.timeout", new Integer(connectionTimeOut));
			httpclient.getParams().setParameter("http.connection.timeout", new Integer(connectionTimeOut));
			httpclient.getParams().setParameter("http.connection-manager.timeout", new Long(connectionTimeOut));
			httpclient.getParams().setParameter("http.protocol.head-body-timeout", connectionTimeOut);
			
			HttpPost httpPost = new HttpPost("http://api.example/bd/api/angebot/contact_author");
			// adding parameter

			DebugLog.log("trans", msg.toString());
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// An id of 0 or below is left out, so the form then has no id field at all.
			if (msg.getId() > 0) {
				nameValuePairs.add(new BasicNameValuePair("id", msg.getId()
						+ ""));
			}
			// Unlike id, the remaining five fields are always added whatever their values, so
			// from_email, from_name, subject, message and send_copy are always present.
			nameValuePairs.add(new BasicNameValuePair("from_email", msg
					.getFromMail()));
			nameValuePairs.add(new BasicNameValuePair("from_name", msg
					.getFromName()));
			nameValuePairs.add(new BasicNameValuePair("subject", msg
					.getSubject()));
			nameValuePairs.add(new BasicNameValuePair("message", msg.getMsg()));
			nameValuePairs.add(new BasicNameValuePair("send_copy", msg
					.getSendCpy()));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// The HTTP status is not consulted here; only the reply code parsed below decides
			// between success and failure.
			HttpResponse response = httpclient.execute(httpPost);

			JsonResponseParser json = new JsonResponseParser();
			Response reply = json.parse(response.getEntity().getContent());

			if (reply.getCode().equals("100009")) {
				uc.success(reply.getMsg());
			} else {
				uc.failed(reply.getMsg());
			}

		} catch (IOException ex) {
			ex.printStackTrace();
			uc.failed("Aktion fehlgeschlagen");
		}

	}

	/**
	 * Loads the country list as text on a fresh client with an empty form. On IOException it calls
	 * uc.failed("") and returns "". It never calls uc.success.
	 */
	public static String getCountries(final UniversalCallback uc) {

		InputStream is = new InputStream() {

			@Override
			public int read() throws IOException {
				return 0;
			}

		};

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("http://api.example/bd/api/countries");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = httpclient.execute(httpPost);

			HttpEntity entity = response.getEntity();
			is = entity.getContent();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				sb.append(line + NL);
			}
			reader.close();
			is.close();

			return sb.toString();
		} catch (IOException ex) {
			ex.printStackTrace();
			uc.failed("");
		}

		return "";
	}

	/**
	 * Loads the regions for one country, sending countryId unchanged as the "country" field.
	 * Return values and failure handling match getCountries.
	 */
	public static String getRegions(String countryId, final UniversalCallback uc) {

		InputStream is = new InputStream() {

			@Override
			public int read() throws IOException {
				return 0;
			}

		};

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("http://api.example/bd/api/provinces");
			// adding parameter

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("country", countryId));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = httpclient.execute(httpPost);

			HttpEntity entity = response.getEntity();
			is = entity.getContent();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				sb.append(line + NL);
			}
			reader.close();
			is.close();

			String result = sb.toString();

			reader.close();
			return result;
		} catch (IOException ex) {
			ex.printStackTrace();
			uc.failed("");
		}

		return "";
	}

	/**
	 * Authenticates over HTTPS with a brand-new client. On HTTP 200 it keeps that client as
	 * loggedInClient, so later calls reuse its session cookies. Any other status, or an
	 * IOException, returns false and leaves any earlier loggedInClient untouched. Only the status
	 * line counts; the body is discarded.
	 */
	public static boolean login(String uname, String pw) {
		boolean isLogin = false;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://api.example/api/user/login");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("username", uname));
			nameValuePairs.add(new BasicNameValuePair("password", pw));
			// encoding HTTP request
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			// Only the URI is logged; the username and password travel in the form body, not in
			// the URI.
			DebugLog.log("api", httpPost.getURI().toString());
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				loggedInClient = httpClient;
				isLogin = true;
			}
			// The body is drained and released so the connection is no longer allocated. Otherwise
			// the next request on this now shared client would find the default connection
			// manager's single connection still held.
			InputStream is = response.getEntity().getContent();
			is.close();
			response.getEntity().consumeContent();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isLogin;
	}

	/**
	 * Ends the server session using the stored client. With no stored client, nothing is sent, no
	 * callback runs and false is returned. On HTTP 200 the client is dropped and uc.success is
	 * called. Any other status, or an IOException, calls uc.failed and keeps loggedInClient, so
	 * the app is still treated as logged in.
	 */
	public static boolean logout(final UniversalCallback uc) {

		boolean logoutSuccess = false;
		try {
			HttpClient client = loggedInClient;
			if (client != null) {
				HttpPost logoutPost = new HttpPost(
						"http://api.example/api/user/logout");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				logoutPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = client.execute(logoutPost);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// The body is consumed in both branches, so the connection is released before
					// loggedInClient is cleared or used again.
					response.getEntity().consumeContent();
					loggedInClient = null;
					logoutSuccess = true;
					uc.success("Erfolgreich abgemeldet");
				} else {
					response.getEntity().consumeContent();
					uc.failed("Abmelden fehlgeschlagen");
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
			uc.failed("Abmelden fehlgeschlagen");
		}
		return logoutSuccess;
	}

	/**
	 * Asks the server whether the stored session is still authenticated by searching the response
	 * text for "anonymous user". If the phrase is there the session counts as logged out,
	 * otherwise as logged in. No stored client, or any exception, gives false. It never clears
	 * loggedInClient itself. Several account calls run it first, which costs one extra round trip
	 * each.
	 */
	public static boolean currentUser() {

		boolean loggedIn = false;

		InputStream is = new InputStream() {

			@Override
			public int read() throws IOException {
				return 0;
			}

		};

		try {
			HttpClient client = loggedInClient;
			if (client != null) {
				HttpPost loginPost = new HttpPost(
						"http://api.example/api/system/connect.json");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				loginPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = client.execute(loginPost);

				HttpEntity entity = response.getEntity();
				is = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = reader.readLine()) != null) {
					sb.append(line + NL);
				}
				reader.close();
				is.close();
				String result = sb.toString();

				// This is a plain substring test on the raw text, so the phrase anywhere in the
				// body, regardless of JSON structure, marks the user as anonymous.
				if (result.contains("anonymous user")) {
					loggedIn = false;
				} else {
					loggedIn = true;
				}
			} else {
				DebugLog.log("login", "nicht eingeloggt");
			}
		} catch (Exception e) {
			loggedIn = false;
		}

		return loggedIn;
	}

	/**
	 * Returns the logged-in user's favourites as raw text. It returns "" when there is no stored
	 * client or on IOException, so callers cannot tell "not logged in" from a failure or an empty
	 * answer.
	 */
	public static String getFavorites() {

		InputStream is = new InputStream() {

			@Override
			public int read() throws IOException {
				return 0;
			}

		};

		try {

			HttpClient httpclient = loggedInClient;
			if (httpclient != null) {
				HttpPost httpPost = new HttpPost("http://api.example/bd/api/favoriten");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = httpclient.execute(httpPost);

				HttpEntity entity = response.getEntity();
				is = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = reader.readLine()) != null) {
					sb.append(line + NL);
				}
				reader.close();
				is.close();

				return sb.toString();

			}
		} catch (IOException ex) {
			ex.printStackTrace();

		}
		return "";

	}

	/**
	 * Flags offer id as a favourite. Two guards must pass, a stored client and a positive
	 * currentUser check, and each fails with the same message. Success is judged by the HTTP
	 * status, not a reply code, and the server's message goes to the callback. The return value
	 * only says whether a response was received and parsed, even when uc.failed was called.
	 */
	public static boolean addToFavorites(int id, UniversalCallback uc) {
		boolean requestSent = false;
		DebugLog.log("trans", "ApiAdapter addToFavorites " + id);
		try {
			HttpClient client = loggedInClient;
			if (client == null) {
				uc.failed("Nur für angemeldete Nutzer.");
			} else if (!currentUser()) {
				uc.failed("Nur für angemeldete Nutzer.");
			} else {
				HttpPost favoritePost = new HttpPost(
						"http://api.example/bd/api/angebot/flag_favorite");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id", id + ""));
				favoritePost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = client.execute(favoritePost);
				// The parser is created before the branch because both branches read the message
				// from the same body, and that stream is read once whichever branch runs.
				JsonResponseParser json = new JsonResponseParser();

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					uc.success(json.parse(response.getEntity().getContent())
							.getMsg());

				} else {
					uc.failed(json.parse(response.getEntity().getContent())
							.getMsg());
				}
				// This is set after the callback, so an exception while parsing skips it; the
				// catch then reports the generic failure and false is returned.
				requestSent = true;

			}
		} catch (Exception e) {
			e.printStackTrace();
			uc.failed("Es ist ein Fehler aufgetreten");
		}
		return requestSent;
	}

	/**
	 * Creates an account over HTTPS on a fresh client, so registering neither needs nor sets
	 * loggedInClient. Text fields are sent only when non-null and non-empty, while
	 * show_address_on_angebot is always sent. Reply code "100013" goes to uc.success and anything
	 * else to uc.failed. Any exception, including one thrown while parsing the reply, gives the
	 * generic German message.
	 */
	public static void register(Person person, UniversalCallback uc) {

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://api.example/bd/api/user/register");
			// adding parameter

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			if (person.getUsername() != null && person.getUsername().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("username", person
						.getUsername()));
			}
			if (person.getEmail() != null && person.getEmail().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("email", person
						.getEmail()));
			}
			if (person.getPassword() != null && person.getPassword().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("password", person
						.getPassword()));
			}
			if (person.getSalutation() != null && person.getSalutation().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("salutation", person
						.getSalutation()));
			}
			if (person.getFirstname() != null && person.getFirstname().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("firstname", person
						.getFirstname()));
			}
			if (person.getLastname() != null && person.getLastname().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("lastname", person
						.getLastname()));
			}
			if (person.getStreet() != null && person.getStreet().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("street", person
						.getStreet()));
			}
			// The zip form field is filled from getCityId; the city name goes separately as city.
			if (person.getCityId() != null && person.getCityId().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("zip", person
						.getCityId()));
			}
			if (person.getCity() != null && person.getCity().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("city", person
						.getCity()));
			}
			if (person.getCountry() != null && person.getCountry().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("country", person
						.getCountry()));
			}
			if (person.getTel() != null && person.getTel().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("phone", person
						.getTel()));
			}
			if (person.getMobileTel() != null && person.getMobileTel().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("cell", person
						.getMobileTel()));
			}
			if (person.getFax() != null && person.getFax().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("fax", person
						.getFax()));
			}
			if (person.getHomepage() != null && person.getHomepage().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("homepage", person
						.getHomepage()));
			}
			
			// The boolean is turned into a digit string: isShowAddress() true sends "1" and false
			// sends "0", never an empty value.
			nameValuePairs.add(new BasicNameValuePair("show_address_on_angebot", 
					(person.isShowAddress() ? 1 : 0) + ""));
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = httpclient.execute(httpPost);

			JsonResponseParser json = new JsonResponseParser();
			Response reply = json.parse(response.getEntity().getContent());

			if (reply.getCode().equals("100013")) {
				uc.success(reply.getMsg());
			} else {
				uc.failed(reply.getMsg());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			uc.failed("Es ist ein Fehler aufgetreten");
		}

	}

	/**
	 * Updates the profile through the stored session, behind the same two guards as
	 * addToFavorites. The form mirrors register minus username, email and password, which are
	 * never sent from here. Empty fields are left out. Reply code "100012" goes to uc.success and
	 * anything else to uc.failed.
	 */
	public static void updateProfileData(Person person, UniversalCallback uc) {

		try {
			HttpClient client = loggedInClient;
			if (client == null) {
				uc.failed("Nur für angemeldete Nutzer.");
			} else if (!currentUser()) {
				uc.failed("Nur für angemeldete Nutzer.");
			} else {
				HttpPost httpPost = new HttpPost(
						"http://api.example/bd/api/user/profile/update");
				// adding parameter

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				if (person.getSalutation() != null && person.getSalutation().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("salutation", person
							.getSalutation()));
				}
				if (person.getFirstname() != null && person.getFirstname().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("firstname", person
							.getFirstname()));
				}
				if (person.getLastname() != null && person.getLastname().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("lastname", person
							.getLastname()));
				}
				if (person.getStreet() != null && person.getStreet().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("street", person
							.getStreet()));
				}
				if (person.getCityId() != null && person.getCityId().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("zip", person
							.getCityId()));
				}
				if (person.getCity() != null && person.getCity().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("city", person
							.getCity()));
				}
				if (person.getCountry() != null && person.getCountry().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("country", person
							.getCountry()));
				}
				if (person.getTel() != null && person.getTel().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("phone", person
							.getTel()));
				}
				if (person.getMobileTel() != null && person.getMobileTel().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("cell", person
							.getMobileTel()));
				}
				if (person.getFax() != null && person.getFax().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("fax", person
							.getFax()));
				}
				if (person.getHomepage() != null && person.getHomepage().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("homepage", person
							.getHomepage()));
				}

				nameValuePairs.add(new BasicNameValuePair("show_address_on_angebot", 
						(person.isShowAddress() ? 1 : 0) + ""));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				HttpResponse response = client.execute(httpPost);

				JsonResponseParser json = new JsonResponseParser();
				Response reply = json.parse(response.getEntity().getContent());

				if (reply.getCode().equals("100012")) {
					uc.success(reply.getMsg());
				} else {
					uc.failed(reply.getMsg());
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			uc.failed("Es ist ein Fehler aufgetreten");
		}

	}

	/**
	 * Loads the session user's profile as a Person, which JsonPersonParser parses straight from
	 * the stream. It returns null when there is no stored client, when currentUser reports the
	 * session as anonymous, or on any exception.
	 */
	public static Person getProfileData() {
		Person person = null;

		try {

			HttpClient client = loggedInClient;
			if (client != null) {
				if (currentUser()) {
					HttpPost getUserPost = new HttpPost(
							"http://api.example/bd/api/user/profile");

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					getUserPost.setEntity(new UrlEncodedFormEntity(
							nameValuePairs, "UTF-8"));

					HttpResponse response = client.execute(getUserPost);

					JsonPersonParser json = new JsonPersonParser();
					person = json.parse(response.getEntity().getContent());

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return person;
	}

	/**
	 * Removes offer id from the favourites. Unlike addToFavorites, it checks only for a stored
	 * client, not currentUser, and it judges success by reply code "100004" rather than the HTTP
	 * status. With no stored client it returns false without calling the callback.
	 */
	public static boolean removeFromFavorites(int id, UniversalCallback uc) {
		boolean requestSent = false;
		try {
			HttpClient client = loggedInClient;

			if (client != null) {

				HttpPost unlikePost = new HttpPost(
						"http://api.example/bd/api/angebot/unflag_favorite");
				// adding parameter

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id", id + ""));
				unlikePost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = client.execute(unlikePost);

				JsonResponseParser json = new JsonResponseParser();
				Response reply = json
						.parse(response.getEntity().getContent());

				if (reply.getCode().equals("100004")) {
					uc.success(reply.getMsg());
				} else {
					uc.failed(reply.getMsg());
				}
				requestSent = true;

			}
		} catch (Exception e) {
			e.printStackTrace();
			uc.failed("Es ist ein Fehler aufgetreten");
		}
		return requestSent;
	}

	/**
	 * Reports offer id for abuse, with the same guards and evaluation as addToFavorites. It needs
	 * a stored client and a positive currentUser check. HTTP 200 then goes to uc.success and any
	 * other status to uc.failed, each with the server's message.
	 */
	public static boolean reportAbuse(int id, UniversalCallback uc) {
		boolean requestSent = false;
		try {
			HttpClient client = loggedInClient;
			if (client == null) {
				uc.failed("Nur für angemeldete Nutzer.");
			} else if (!currentUser()) {
				uc.failed("Nur für angemeldete Nutzer.");
			} else {
				HttpPost abusePost = new HttpPost(
						"http://api.example/bd/api/angebot/report_abuse");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id", id + ""));
				abusePost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = client.execute(abusePost);
				JsonResponseParser json = new JsonResponseParser();

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					uc.success(json.parse(response.getEntity().getContent())
							.getMsg());

				} else {
					uc.failed(json.parse(response.getEntity().getContent())
							.getMsg());
				}
				requestSent = true;

			}
		} catch (Exception e) {
			e.printStackTrace();
			uc.failed("Es ist ein Fehler aufgetreten");
		}
		return requestSent;
	}

	/**
	 * Returns the session user's own offers as raw text and logs the whole body under the "trans"
	 * tag. It returns "" when there is no stored client or on any exception.
	 */
	public static String getMyOffers() {

		InputStream is = new InputStream() {

			@Override
			public int read() throws IOException {
				return 0;
			}

		};

		try {

			HttpClient httpclient = loggedInClient;
			if (httpclient != null) {
				HttpPost httpPost = new HttpPost("http://api.example/bd/api/meine_angebote");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = httpclient.execute(httpPost);

				HttpEntity entity = response.getEntity();
				is = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = reader.readLine()) != null) {
					sb.append(line + NL);
				}
				reader.close();
				is.close();

				String result = sb.toString();
				DebugLog.log("trans", "response: " + result);
				return result;
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return "";
	}

	/**
	 * Returns the user's saved search terms as raw text, with the same shape, logging and failure
	 * rules as getMyOffers.
	 */
	public static String getSearchItems() {

		InputStream is = new InputStream() {

			@Override
			public int read() throws IOException {
				return 0;
			}

		};

		try {

			HttpClient httpclient = loggedInClient;
			if (httpclient != null) {
				HttpPost httpPost = new HttpPost("http://api.example/bd/api/suchagentbegriffe");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = httpclient.execute(httpPost);

				HttpEntity entity = response.getEntity();
				is = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = reader.readLine()) != null) {
					sb.append(line + NL);
				}
				reader.close();
				is.close();

				String result = sb.toString();
				DebugLog.log("trans", "response: " + result);
				return result;
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return "";
	}

	/**
	 * Creates a saved search from item using the stored client and returns the parsed Response. It
	 * returns null with no client or on any exception. Whether the server accepted it has to be
	 * read from the returned code by the caller.
	 */
	public static Response uploadSearchItems(SearchItem item) {
		Response res = null;
		try {

			HttpClient client = loggedInClient;
			if (client != null) {
				HttpPost searchItemPost = new HttpPost(
						"http://api.example/bd/api/suchagentbegriff/create");
				// adding parameter

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				if (item.getTitle() != null && item.getTitle().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("title", item
							.getTitle()));
				}
				if (item.getCityCode() != null && item.getCityCode().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("zip", item
							.getCityCode()));
				}
				// The null test must come first because getPriceFrom returns a boxed value, and
				// comparing null with >= 0 would throw while unboxing. A price of 0 is sent; only
				// null and negative prices are left out.
				if (item.getPriceFrom() != null && item.getPriceFrom() >= 0) {
					nameValuePairs.add(new BasicNameValuePair("price_from",
							item.getPriceFrom() + ""));
				}
				if (item.getPriceTo() != null && item.getPriceTo() >= 0) {
					nameValuePairs.add(new BasicNameValuePair("price_to", item
							.getPriceTo() + ""));
				}
				if (item.getCountryCode() != null && item.getCountryCode().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("country", item
							.getCountryCode()));
				}
				if (item.getRegion() != null && item.getRegion().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("province", item
							.getRegion()));
				}

				searchItemPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				DebugLog.log("api", "post call: "
						+ searchItemPost.getURI().toString());

				HttpResponse response = client.execute(searchItemPost);

				JsonResponseParser json = new JsonResponseParser();
				res = json.parse(response.getEntity().getContent());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Updates an existing saved search. Fields and filtering rules are the same as
	 * uploadSearchItems, plus an id field.
	 */
	public static Response updateSearchItems(SearchItem item) {
		Response res = null;
		try {

			HttpClient client = loggedInClient;
			if (client != null) {
				HttpPost searchItemPost = new HttpPost(
						"http://api.example/bd/api/suchagentbegriff/update");
				// adding parameter

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				DebugLog.log("api", "update: " + item);

				// The id is always sent as the string form of getId(), without any check on its
				// value.
				nameValuePairs.add(new BasicNameValuePair("id", item.getId()
						+ ""));

				if (item.getTitle() != null && item.getTitle().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("title", item
							.getTitle()));
				}
				if (item.getCityCode() != null && item.getCityCode().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("zip", item
							.getCityCode()));
				}
				if (item.getPriceFrom() != null && item.getPriceFrom() >= 0) {
					nameValuePairs.add(new BasicNameValuePair("price_from",
							item.getPriceFrom() + ""));
				}
				if (item.getPriceTo() != null && item.getPriceTo() >= 0) {
					nameValuePairs.add(new BasicNameValuePair("price_to", item
							.getPriceTo() + ""));
				}
				if (item.getCountryCode() != null && item.getCountryCode().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("country", item
							.getCountryCode()));
				}
				if (item.getRegion() != null && item.getRegion().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("province", item
							.getRegion()));
				}
				searchItemPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				DebugLog.log("api", "post call: "
						+ searchItemPost.getURI().toString());

				HttpResponse response = client.execute(searchItemPost);

				JsonResponseParser json = new JsonResponseParser();
				res = json.parse(response.getEntity().getContent());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Deletes a saved search by sending only its id. It returns the parsed reply, or null with no
	 * stored client or on any exception.
	 */
	public static Response removeSearchItems(SearchItem item) {
		Response res = null;
		try {

			HttpClient client = loggedInClient;
			if (client != null) {
				HttpPost searchItemPost = new HttpPost(
						"http://api.example/bd/api/suchagentbegriff/delete");
				// adding parameter

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("id", item.getId()
						+ ""));

				searchItemPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = client.execute(searchItemPost);

				JsonResponseParser json = new JsonResponseParser();
				res = json.parse(response.getEntity().getContent());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Edits an existing offer with the stored client and a form-encoded body. Only
	 * upload.getProduct() is read, so the wrapper's images are not sent here. The id is always
	 * sent, category only when positive, price when 0 or more, and text fields only when
	 * non-empty. It returns the parsed reply, or null with no client or on any exception.
	 */
	public static Response updateProduct(UploadProductWrapper upload) {
		Response reply = null;

		HttpClient client = loggedInClient;
		if (client != null) {

			Product product = upload.getProduct();

			try {
				HttpPost postRequest = new HttpPost(
						"http://api.example/bd/api/angebot/update");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				DebugLog.log("crash2", "id: " + product.getId());
				nameValuePairs.add(new BasicNameValuePair("id", product.getId()
						+ ""));
				if (product.getCategory() > 0) {
					nameValuePairs.add(new BasicNameValuePair("category",
							product.getCategory() + ""));
				}

				if (product.getName() != null && product.getName().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("title", product
							.getName()));
				}
				if (product.getDescription() != null
						&& product.getDescription().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("description",
							product.getDescription()));
				}
				// The test price >= 0 lets a price of 0 through, while a negative price leaves the
				// field out.
				if (product.getPrice() >= 0) {
					nameValuePairs.add(new BasicNameValuePair("price", product
							.getPrice() + ""));
				}
				if (product.getStreet() != null && product.getStreet().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("street", product
							.getStreet()));
				}
				if (product.getAddressAdditional() != null
						&& product.getAddressAdditional().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair(
							"location_additional", product
									.getAddressAdditional()));
				}
				if (product.getZip() != null && product.getZip().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("zip", product
							.getZip() + ""));
				}
				if (product.getCity() != null && product.getCity().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("city", product
							.getCity()));
				}
				if (product.getRegion() != null && product.getRegion().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("province",
							product.getRegion()));
				}
				if (product.getPrice() >= 0) {
					nameValuePairs.add(new BasicNameValuePair("price", product
							.getPrice() + ""));
				}
				if (product.getCountry() != null && product.getCountry().length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("country", product
							.getCountry() + ""));
				}

				postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = client.execute(postRequest);

				JsonResponseParser json = new JsonResponseParser();
				reply = json.parse(response.getEntity().getContent());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return reply;
	}

	/**
	 * Deletes offer id. A null or empty id sends nothing and returns null, the same result as
	 * having no stored client or hitting an exception.
	 */
	public static Response deleteOffer(String id) {
		Response reply = null;

		HttpClient client = loggedInClient;
		if (client != null) {
			try {
				HttpPost postRequest = new HttpPost(
						"http://api.example/bd/api/angebot/delete");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				if (id != null && id.length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("id", id));

					postRequest.setEntity(new UrlEncodedFormEntity(
							nameValuePairs, "UTF-8"));

					HttpResponse response = client.execute(postRequest);

					JsonResponseParser json = new JsonResponseParser();
					reply = json.parse(response.getEntity().getContent());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return reply;
	}

	/**
	 * Removes an offer's main image. The guard and return rules are the same as deleteOffer:
	 * nothing is sent for a null or empty id.
	 */
	public static Response deleteMainImage(String id) {
		Response reply = null;

		HttpClient client = loggedInClient;
		if (client != null) {
			try {
				HttpPost postRequest = new HttpPost(
						"http://api.example/bd/api/angebot/delete_main_image");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				if (id != null && id.length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("id", id));

					postRequest.setEntity(new UrlEncodedFormEntity(
							nameValuePairs, "UTF-8"));

					HttpResponse response = client.execute(postRequest);

					JsonResponseParser json = new JsonResponseParser();
					reply = json.parse(response.getEntity().getContent());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return reply;
	}

	/**
	 * Removes one additional image of an offer, selected by idx. Unlike deleteOffer, an empty id
	 * does not stop the request; the form then carries only idx.
	 */
	public static Response deleteAdditionalImage(String id, int idx) {
		Response reply = null;

		HttpClient client = loggedInClient;
		if (client != null) {
			try {
				HttpPost postRequest = new HttpPost(
						"http://api.example/bd/api/angebot/delete_additional_image");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				if (id != null && id.length() > 0) {
					nameValuePairs.add(new BasicNameValuePair("id", id));
				}

				// idx is sent exactly as given; no range check happens on this side.
				nameValuePairs.add(new BasicNameValuePair("idx", idx + ""));

				postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = client.execute(postRequest);

				JsonResponseParser json = new JsonResponseParser();
				reply = json.parse(response.getEntity().getContent());

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return reply;
	}
	
	/**
	 * Creates an offer in two phases. First, the image at index 0 of upload.getImages() is sent as
	 * main_image together with the product fields in one multipart POST. If the reply code is
	 * "100006", each further image is sent through addAdditionalImage with the product id from
	 * that reply. Failed extra images do not undo the offer; they only append a German note to the
	 * reply message.
	 */
	public static Response uploadProduct(UploadProductWrapper upload) {
		Response reply = null;

		HttpClient client = loggedInClient;
		if (client != null) {

			Product product = upload.getProduct();

			// Index 0 is always the main image, so the list must hold at least one path before
			// this call.
			String imgPath = upload.getImages().get(0);
			// decode the image
			BitmapFactory.Options options = new BitmapFactory.Options();
			// These options let the platform reclaim the decoded pixel memory under pressure and
			// decode again from the source when the pixels are needed. This matters when several
			// full-size photos are decoded one after another.
			options.inPurgeable = true;
			options.inInputShareable = true;
			// decodeFile returns null for a missing or undecodable file. The compress call below
			// then throws inside the try, and the method returns null.
			Bitmap bm = BitmapFactory.decodeFile(imgPath, options);

			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Quality 100 re-encodes at the highest JPEG setting, so the upload size is about
				// as large as a JPEG of the full bitmap gets.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				byte[] data = bos.toByteArray();

				HttpPost postRequest = new HttpPost(
						"http://api.example/bd/api/angebot/create");

				// The upload's file name is the product name plus ".jpg", for example "Sofa.jpg"
				// for a product named Sofa.
				ByteArrayBody bab = new ByteArrayBody(data,
						product.getName() + ".jpg");

				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				reqEntity.addPart("main_image", bab);

				// data already holds its own copy of the JPEG bytes, so the stream and bitmap can
				// be released before the request is sent. Recycling before compress would make
				// compress fail.
				bos.close();
				bm.recycle();
				System.gc();

				// The numeric parts use StringBody's default charset, which carries digits
				// unchanged. The free-text parts below pass Consts.UTF_8 so that umlauts arrive
				// intact.
				if (product.getCategory() > 0) {
					reqEntity.addPart(
							"category",
							new StringBody(
									product.getCategory() + ""));
				}

				if (product.getName() != null && product.getName().length() > 0) {
					reqEntity.addPart("title", new StringBody(product.getName(), Consts.UTF_8));
				}
				if (product.getDescription() != null
						&& product.getDescription().length() > 0) {
					reqEntity.addPart("description", new StringBody(
							product.getDescription(), Consts.UTF_8));
				}
				if (product.getPrice() >= 0) {
					reqEntity.addPart(
							"price",
							new StringBody(
									product.getPrice() + ""));
				}
				if (product.getStreet() != null && product.getStreet().length() > 0) {
					reqEntity.addPart("street", new StringBody(product.getStreet(), Consts.UTF_8));
				}
				if (product.getAddressAdditional() != null
						&& product.getAddressAdditional().length() > 0) {
					reqEntity.addPart("location_additional", new StringBody(
							product.getAddressAdditional(), Consts.UTF_8));
				}
				if (product.getZip() != null && product.getZip().length() > 0) {
					reqEntity.addPart(
							"zip",
							new StringBody(
									product.getZip() + ""));
				}
				if (product.getCity() != null && product.getCity().length() > 0) {
					reqEntity
							.addPart("city", new StringBody(product.getCity(), Consts.UTF_8));
				}
				if (product.getRegion() != null && product.getRegion().length() > 0) {
					reqEntity.addPart(
							"province",
							new StringBody(product
									.getRegion()));
				}
				if (product.getPrice() >= 0) {
					reqEntity.addPart(
							"price",
							new StringBody(
									product.getPrice() + ""));
				}
				if (product.getCountry() != null && product.getCountry().length() > 0) {
					reqEntity.addPart("country",
							new StringBody(product.getCountry()
									+ ""));
				}

				reqEntity.addPart("photoCaption", new StringBody("a"));

				postRequest.setEntity(reqEntity);

				HttpResponse response = client.execute(postRequest);

				JsonResponseParser json = new JsonResponseParser();
				reply = json.parse(response.getEntity().getContent());

				// Additional images are tried only on this code. With any other code, the reply is
				// returned as parsed and the remaining paths are never sent.
				if (reply.getCode().equals("100006")) {

					boolean allImagesPassed = true;

					// the first image is the main image, the rest are uploaded as additional images
					for (int i = 1; i < upload.getImages().size(); i++) {
						// The &= operator on booleans does not short-circuit, so every remaining
						// image is attempted even after one fails. With three paths for product
						// "Sofa", i = 1 and 2 upload "Sofa2.jpg" and "Sofa3.jpg".
						allImagesPassed &= addAdditionalImage(reply.getProductId(), 
								product.getName(), upload.getImages().get(i), i);					
					}

					if (!allImagesPassed) {
						reply.setMsg(reply.getMsg() + " "
								+ "Ein oder mehrere Zusatzbilder konnten nicht übernommen werden.");
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, even one raised after the server replied, makes the method return
				// null rather than a partly filled reply.
				reply = null;
			}

		}

		return reply;
	}

	/**
	 * Uploads one extra image for an existing offer with the stored session. It returns true only
	 * when the reply code is "100010". It returns false with no stored client, for an undecodable
	 * file, on any exception, or for any other code.
	 */
	public static boolean addAdditionalImage(int offerId, String productName,
			String imgPath, int imgCnt) {
		DebugLog.log("trans", "add image");
		HttpClient client = loggedInClient;
		if (client == null) {
			return false;
		}

		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		try {
			HttpPost postRequest = new HttpPost(
					"http://api.example/bd/api/angebot/add_additional_image");

			// decode the image
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			Bitmap bm = BitmapFactory.decodeFile(imgPath, options);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] data = bos.toByteArray();

			// imgCnt only shapes the file name: productName "Sofa" with imgCnt 1 gives
			// "Sofa2.jpg", leaving the plain "Sofa.jpg" to the main image sent by uploadProduct.
			ByteArrayBody bab = new ByteArrayBody(data, productName + (1 + imgCnt)
					+ ".jpg");

			reqEntity.addPart("additional_image", bab);

			bos.close();
			bm.recycle();
			System.gc();

			// The offer id goes as a text part alongside the image, after it in the order the
			// addPart calls were made.
			reqEntity.addPart("id",
					new StringBody(offerId + ""));

			postRequest.setEntity(reqEntity);

			HttpResponse response = client.execute(postRequest);

			JsonResponseParser json = new JsonResponseParser();
			Response reply = json.parse(response.getEntity().getContent());

			if (reply.getCode().equals("100010")) {
				DebugLog.log("trans", "erfolgreich");
				return true;
			} else {
				DebugLog.log("trans", "nicht erfolgreich");
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}

		return false;
	}

	/**
	 * Uploads a main image for an existing offer. The steps and the success code "100010" are the
	 * same as addAdditionalImage, but the bytes go in a main_image part to another endpoint.
	 * imgCnt again only affects the file name.
	 */
	public static boolean addMainImage(int offerId, String productName,
			String imgPath, int imgCnt) {
		DebugLog.log("trans", "add image");
		HttpClient client = loggedInClient;
		if (client == null) {
			return false;
		}

		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		try {
			HttpPost postRequest = new HttpPost(
					"http://api.example/bd/api/angebot/add_main_image");

			// decode the image
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			Bitmap bm = BitmapFactory.decodeFile(imgPath, options);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] data = bos.toByteArray();

			ByteArrayBody bab = new ByteArrayBody(data, productName + (1 + imgCnt)
					+ ".jpg");

			reqEntity.addPart("main_image", bab);

			bos.close();
			bm.recycle();
			System.gc();

			reqEntity.addPart("id",
					new StringBody(offerId + ""));

			postRequest.setEntity(reqEntity);

			HttpResponse response = client.execute(postRequest);

			JsonResponseParser json = new JsonResponseParser();
			Response reply = json.parse(response.getEntity().getContent());

			if (reply.getCode().equals("100010")) {
				DebugLog.log("trans", "erfolgreich");
				return true;
			} else {
				DebugLog.log("trans", "nicht erfolgreich");
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}

		return false;
	}
}
