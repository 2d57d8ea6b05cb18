/*
 * Splash screen that opens AngebotActivity once the splash delay has passed and a network has been
 * found. A background task loads categories, countries and the regions of "at", "de" and "ch" one
 * after another. Each response is saved to a private file and then parsed from that file. A
 * failing API call clears the network flag and shows the no-internet dialog, whose button closes
 * the app. The delayed splash message comes back through a handler that holds the activity only
 * weakly.
 */
package at.evterel.baudeal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;

import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.location.MyLocation;
import at.evterel.baudeal.parser.JsonCategoryParser;
import at.evterel.baudeal.parser.JsonCountryParser;
import at.evterel.baudeal.parser.JsonRegionParser;
import at.evterel.baudeal.util.AppRater;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.ScreenSizeHelper;
import at.evterel.baudeal.util.TimeLogger;
import at.evterel.baudeal.util.UniversalCallback;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class StartUpActivity extends SherlockActivity {

	private MyLocation location;
	
	//time to show the splash screen in ms
	private final int STOPSPLASH = 0;
	/**
	 * The 2200 ms value serves as the splash delay and is also passed to location.getLocation.
	 */
	private final long SPLASHTIME = 2200;
	
	/**
	 * Set by the splash message and read in startApp together with internetChecked.
	 */
	private boolean timeOver = false;
	/**
	 * Volatile because failed() clears it, and failed() may run on the loader's thread while
	 * startApp reads it on the UI thread.
	 */
	private volatile boolean internetChecked = false;
	/**
	 * Guards the dialog so it shows at most once, although onCreate and every failed call can
	 * request it.
	 */
	private boolean noIntenet = false;
	private boolean started = false;
	
	private AppStartHandler splashHandler;
	
	/**
	 * The Handler is built while the activity is constructed on the main thread, so delayed
	 * messages are handled on the UI thread.
	 */
	public StartUpActivity() {
		splashHandler = new AppStartHandler(this);
	}
	
	/**
	 * Only STOPSPLASH is handled. Any other message code is ignored.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
			case STOPSPLASH:
				timeOver = true;
				startApp();
				break;
		}
	}
	
	private void startApp() {
		// Both the splash timer and onCreate call this method. It proceeds only once both flags
		// are set, and not once the user has left the splash. started stops a second launch if it
		// is called again after that.
		if( timeOver && internetChecked && !started && !isFinishing()){
			AppRater.app_launched(this);
			started = true;
			Intent intent = new Intent(getApplicationContext(),AngebotActivity.class);
			startActivity(intent);
            finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme is set before super.onCreate so that it applies to the views created
		// afterwards.
		setTheme(R.style.AppTheme);
		
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start_up);
		
		final View content = findViewById(R.id.content);
		// The listener is never removed, so every layout pass rewrites screenHeight with the
		// current height of the content view.
		content.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						ScreenSizeHelper.screenHeight=content.getHeight();
					}
		});
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//get the current location of the user
		location = MyLocation.getInstance();
		location.getLocation(getApplicationContext(), null, SPLASHTIME);

		// internetChecked is set only when a network was found. Without one, the delayed message
		// finds it unset and the splash stays behind the no-internet dialog.
		if (!isNetworkConnected()) {
			noInternetConnection();
		}else{
			internetChecked = true;
			startApp();
		}
		// The load starts only after the network check: a load that fails at once clears
		// internetChecked.
		new LoadData().execute();

		// After 2200 ms handleMessage sets timeOver and calls startApp. The app launches then, if
		// internetChecked is still set.
		Message msg = new Message();
		msg.what = STOPSPLASH;
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	}
	
	/**
	 * Returns true whenever getActiveNetworkInfo reports a network. Null means there is no default
	 * network.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = 
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null;
	}

	/**
	 * The dialog cannot be cancelled. Its button finishes the activity, after which isFinishing
	 * makes startApp do nothing.
	 */
	private void noInternetConnection() {
		if( !noIntenet){
			noIntenet = true;
				DebugLog.log("crash","no internet");
				new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.offerwall_nointernet_title))
				.setCancelable(false)
						.setMessage(getResources().getString(R.string.offerwall_nointernet_txt))
						.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								dialog.cancel();
								finish();

							}
						}).show();
		}
	}
	
	@Override
	public void onDestroy() {
		DebugLog.log("trans", "ON DESTROY");
		
		// Unbinds the drawables of the whole content tree before the GC requests, so views stop
		// holding bitmaps and drawable callbacks.
		location = null;
		unbindDrawables(findViewById(android.R.id.content));
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}
	
	/**
	 * Recursive. Each background is replaced with R.drawable.empty and has its callback cleared,
	 * and each ImageView loses its drawable callback and bitmap. Children are handled before
	 * removeAllViews. AdapterViews are skipped because removeAllViews throws on them.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	    	view.setBackgroundResource(R.drawable.empty);;
	    	view.getBackground().setCallback(null);
	    }
	    if (view instanceof ImageView) {
		    if (((ImageView) view).getDrawable() != null)
		    	((ImageView) view).getDrawable().setCallback(null);
	    	((ImageView) view).setImageBitmap(null);
	    }
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	/**
	 * Static and weakly referenced, so a pending delayed message does not keep a destroyed
	 * activity alive. If the activity is gone, the message is dropped.
	 */
	static class AppStartHandler extends Handler {
		private final WeakReference<StartUpActivity> mActivity;
		
        AppStartHandler(StartUpActivity act){
        	mActivity= new WeakReference<StartUpActivity>(act);
        }
        @Override
        public void handleMessage(Message msg) {
        	StartUpActivity act = mActivity.get();
        	if (act != null) {
        		act.handleMessage(msg);
        	}
        }
	}
	
	/**
	 * The steps run strictly in order. The first short response or I/O error returns false and
	 * skips every later step.
	 */
	private class LoadData extends AsyncTask<Integer, Void, Boolean>{
		
		@Override
		public void onPreExecute() {
		}

		@Override
		public Boolean doInBackground(Integer... params) {
			
			TimeLogger.setStrat();
			//LOAD DATA
			//category api
			TimeLogger.logElapsedTime("before categories");
			String response = ApiAdapter.getCategories(new UniversalCallbackImpl());
			TimeLogger.logElapsedTime("after categories api");
			JsonCategoryParser jcp = new JsonCategoryParser();
			// A response shorter than 30 characters counts as a failure, for example an empty
			// body.
			if(response.length()<30){
				return false;
			}else{
				try {
					FileOutputStream fos;
					// MODE_PRIVATE overwrites any file saved by an earlier start.
					fos = openFileOutput("categories.json", Context.MODE_PRIVATE);
					fos.write(response.getBytes());
					fos.close();
					// The stream is closed before the parser reopens the file, so all the written
					// bytes are there to read.
					jcp.parse(openFileInput("categories.json"));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				TimeLogger.logElapsedTime("after categories");
				
				//country api
				response = ApiAdapter.getCountries(new UniversalCallbackImpl());
				JsonCountryParser jcountryp = new JsonCountryParser();
				if(response.length()<30){
					return false;
				}else{
					FileOutputStream fos;
					try {
						fos = openFileOutput("countries.json", Context.MODE_PRIVATE);
						fos.write(response.getBytes());
						fos.close();
						jcountryp.parse(openFileInput("countries.json"));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return false;
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
					TimeLogger.logElapsedTime("after countries");
					
					//region api
					response = ApiAdapter.getRegions("at",new UniversalCallbackImpl());
					// The parser gets the same country code as the request, here "at".
					JsonRegionParser jregion = new JsonRegionParser("at");
					if(response.length()<30){
						return false;
					}else{
						try {
							fos = openFileOutput("regions.json", Context.MODE_PRIVATE);
							fos.write(response.getBytes());
							fos.close();
							jregion.parse(openFileInput("regions.json"));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							return false;
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						}
						TimeLogger.logElapsedTime("after at regions");
						response = ApiAdapter.getRegions("de",new UniversalCallbackImpl());
						JsonRegionParser jregion1 = new JsonRegionParser("de");
						if(response.length()<30){
							return false;
						}else{
							try {
								// The same regions.json is overwritten for each country. This
								// works because the previous country's file was already parsed.
								fos = openFileOutput("regions.json", Context.MODE_PRIVATE);
								fos.write(response.getBytes());
								fos.close();
								jregion1.parse(openFileInput("regions.json"));
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								return false;
							} catch (IOException e) {
								e.printStackTrace();
								return false;
							}
							TimeLogger.logElapsedTime("after de regions");
							response = ApiAdapter.getRegions("ch",new UniversalCallbackImpl());
							JsonRegionParser jregion2 = new JsonRegionParser("ch");
							if(response.length()<30){
								return false;
							}else{
								try {
									fos = openFileOutput("regions.json", Context.MODE_PRIVATE);
									fos.write(response.getBytes());
									fos.close();
									jregion2.parse(openFileInput("regions.json"));
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									return false;
								} catch (IOException e) {
									e.printStackTrace();
									return false;
								}
								TimeLogger.logElapsedTime("after ch regions");

							}
							
						}
						
					}
					
				}
				
			}
			return true;
		}
		@Override
		public void onPostExecute(Boolean r) {
			
		}
	}

	/**
	 * An inner class, so it can reach the activity's flags. Success is ignored.
	 */
	public class UniversalCallbackImpl implements UniversalCallback{
	
		@Override
		public void success(String msg) {
		}

		@Override
		public void failed(String msg) {
			// Clearing the flag before the dialog means any startApp call that has not yet
			// launched the app will not launch it.
			internetChecked = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					noInternetConnection();
				}
			});
		}
		
		
	}
}
