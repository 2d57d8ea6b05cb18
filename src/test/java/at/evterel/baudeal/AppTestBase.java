/*
 * The shared base for the app's Robolectric tests. Before each test, the API server is started
 * once and reset, no client is logged in, MyLocation is zeroed and a fresh GPS fix is simulated.
 * Static helpers then act as a user or the system would, and waitFor pumps the main looper and
 * sleeps between checks so that work on background threads can finish.
 */
package at.evterel.baudeal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import apistub.ApiStubServer;
import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.location.MyLocation;
import at.evterel.baudeal.login.LoginListener;
import at.evterel.baudeal.models.Country;

/**
 * Runs the app as its users do: the API stand-in behind ApiAdapter, a device with a GPS fix in
 * Vienna, the launcher started and its splash left to run into AngebotActivity.
 */
@RunWith(AppTestBase.Host.class)
public abstract class AppTestBase {

	/**
	 * Robolectric, with Apache HttpClient taken whole from the app's own jars: android-all holds a
	 * few of Android's org.apache.http classes, whose SSLSocketFactory cannot open HTTPS for them.
	 */
	public static class Host extends RobolectricTestRunner {
		public Host(Class<?> test) throws InitializationError {
			super(test);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// doNotAcquirePackage leaves every class under org.apache.http. to the ordinary class
			// loader, which finds them in the app's jars.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	public static final double LAT = 48.2082, LON = 16.3738;

	@Before
	public void startServerAndDevice() throws Exception {
		ApiStubServer.ensureStarted();
		ApiStubServer.reset();
		// ApiAdapter keeps the client in a static field, so it is cleared to keep a login from an
		// earlier test from carrying over.
		ApiAdapter.loggedInClient = null;
		// MyLocation is a shared instance, so its position is reset before each test.
		MyLocation.getInstance().setLatitude(0);
		MyLocation.getInstance().setLongitude(0);
		setDeviceLocation(LAT, LON);
	}

	/** The host's part: the phone's GPS reports this position. */
	public static void setDeviceLocation(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	/** Starts the launcher, lets the splash run out and opens the activity it starts. */
	public static AngebotActivity startApp() {
		StartUpActivity splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		// Waits until the regions of ch are loaded, as the sign that the start-up data has
		// arrived.
		waitFor("start-up data loaded", () -> !Country.getAllRegions("ch").isEmpty());
		// Advances the main looper's clock so that posts due within that time run; the next lines
		// assert that the splash started the next screen.
		ShadowLooper.idleMainLooper(2300, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull("the splash starts the main screen", next);
		// The main activity is built from the intent the splash started, so that intent's extras
		// reach it.
		AngebotActivity a = Robolectric.buildActivity(AngebotActivity.class, next).setup().get();
		waitFor("offer wall loaded", () -> !a.getProductContext().getOfferWallProducts().isEmpty());
		return a;
	}

	/** Logs in through the activity's LoginManager, as the login dialog does, and waits for its answer. */
	public static void login(AngebotActivity a, String user, String password) {
		// An array, so the anonymous listener can set a flag that the waiting lambda reads.
		final boolean[] done = new boolean[1];
		a.login(new LoginListener() {
			public void loginSuccess() {
				done[0] = true;
			}

			public void loginFailed() {
				// A refused login throws an AssertionError from within the callback.
				fail("login refused");
			}
		}, user, password);
		waitFor("logged in", () -> done[0]);
	}

	/** Presses and lets go of the BACK key, as a user does. */
	public static void pressBack(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Down and up are both sent, as a real key press gives both.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The activity made again from the state it saves, as after the system has ended it. */
	public static AngebotActivity recreated(AngebotActivity a) {
		Bundle state = new Bundle();
		// The instrumentation fills the bundle through onSaveInstanceState, and setup(state) hands
		// it to the new activity's create and restore steps.
		ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(a, state);
		return Robolectric.buildActivity(AngebotActivity.class, a.getIntent()).setup(state).get();
	}

	/** Lets the UI thread and the app's background tasks run until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// At most 300 rounds with 30 ms sleeps, about 9 seconds plus idling time, before the test
		// fails.
		for (int i = 0; i < 300; i++) {
			// Runs what is queued on the main looper, including results that background tasks
			// posted.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The sleep gives background threads real time, since idling alone runs only
				// main-thread work.
				Thread.sleep(30);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps polling.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for: " + what);
	}
}
