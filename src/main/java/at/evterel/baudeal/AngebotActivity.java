/*
 * Hosts the app's main screen: four action bar tabs, each backed by a fragment, plus full-screen
 * fragments for product details, editing, profile data, offers, favorites and the search agent,
 * which are pushed onto the back stack over the tabs. currentlyOpenedFragment tracks what fills
 * the content area; each show method sets it, and a back stack listener resets it after pops. The
 * inTransistion flag is set when a pushed screen opens and is consumed by the tab listener the
 * next time a tab is selected, which then reattaches its cached fragment. Login and profile reads
 * run in AsyncTasks, and a Facebook wall post runs on a plain thread and reports back through a
 * Handler.
 */
package at.evterel.baudeal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import at.evterel.baudeal.actionbarswitcher.ActionBarItemSwitcher;
import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.facebook.FacebookWrapper;
import at.evterel.baudeal.facebook.SessionEvents;
import at.evterel.baudeal.login.LoginDialog;
import at.evterel.baudeal.login.LoginListener;
import at.evterel.baudeal.login.LoginManager;
import at.evterel.baudeal.map.MyMapActivity;
import at.evterel.baudeal.models.Category;
import at.evterel.baudeal.models.Person;
import at.evterel.baudeal.models.Product;
import at.evterel.baudeal.models.SearchItem;
import at.evterel.baudeal.searchagent.CreateSearchItemFragment;
import at.evterel.baudeal.searchagent.SearchAgentContext;
import at.evterel.baudeal.searchagent.SearchAgentFragment;
import at.evterel.baudeal.util.AsyncTaskManager;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.HeapHelper;
import at.evterel.baudeal.util.ImageCache;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.sidenavigation.lib.ISideMenuOpenable;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements all three interfaces itself, so every navigation, login and search-item call lands in
 * this one instance and its fields.
 */
public class AngebotActivity extends SherlockFragmentActivity implements FragmentSwitcher, LoginManager, SearchAgentContext {
	
	/**
	 * Static, so the count survives activity recreation within one process; onDestroy raises it
	 * and kills the process once it reaches 3 or the heap is small, resetting it to 0 first.
	 */
	private static int openCnt = 0;

	/**
	 * The fragment filling android.R.id.content as far as this activity knows; set by every show
	 * method and tab selection, refreshed by the back stack listener, and read by the menu, key
	 * and close handlers, which assume it is set.
	 */
	private Fragment currentlyOpenedFragment;
	private Person profile;

	private List<SearchItem> searchItems = new ArrayList<SearchItem>();
	private SearchItem needsUpdate = null; // search item pending an update, cleared once read

	/**
	 * Supplies the action bar items; null until adjustActionBar is called, and onCreateOptionsMenu
	 * adds nothing while it is null.
	 */
	private ActionBarItemSwitcher abs = null;
	/**
	 * True from the moment a pushed screen is opened until the next tab selection clears it; while
	 * true, the home button and back key are not handled here.
	 */
	private boolean inTransistion = false;
	/**
	 * isInFavorites and isInMyProducts are set when those lists are opened and cleared only
	 * through setNotInFavorites and setNotInMyProducts, not by leaving the screen.
	 */
	private boolean isInFavorites = false;
	private boolean isInMyProducts = false;
	
	private ProductContextI pCxt = null;
	
	public FacebookWrapper fb = null;

	/**
	 * Created on the thread that builds the activity, the UI thread, so runnables posted from the
	 * wall post thread run there and can show toasts.
	 */
	private final Handler mFacebookHandler = new Handler();
	/**
	 * Parameters of the pending wall post; kept in fields because the post may run later from an
	 * auth callback, after postToFbWall has returned.
	 */
	private String postToWallMsg = "";
	private String postToWallName = "";
	private String postToWallPicture = "";
	private String postToWallLink = "";
	private String postToWallDescription = "";
	
	/**
	 * Posted to mFacebookHandler after a successful wall post; shows a long, centered success
	 * toast.
	 */
	private final Runnable mUpdateFacebookNotification = new Runnable() {
        public void run() {
            Toast toast = Toast.makeText(getApplicationContext(), 
				                                 getResources().getString(R.string.strFacebookPostSuccessMessage), 
				                                 Toast.LENGTH_LONG);
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();
        }
	};

	String searchItem = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Made first: fragments restored by super.onCreate take it in their own onCreate.
		pCxt = new ProductContext(this);
		super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
		// Tabs mode is set before the tabs are added; each tab carries its index 0 to 3 as its
		// tag, which onTabSelected reads to choose the title.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    getSupportActionBar().setStackedBackgroundDrawable(getResources().getDrawable(R.drawable.black));
	    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.black));
		
		TabListener<Tab0Fragment> tl0 = new TabListener<Tab0Fragment> (this, "Tab0", Tab0Fragment.class);
		Tab tab0 = getSupportActionBar().newTab();
		tab0.setTag(0);
		tab0.setTabListener(tl0);
		tab0.setIcon(getResources().getDrawable(R.drawable.icon_angebote));
		
		TabListener<SellFragment> tl1 = new TabListener<SellFragment> (this, "Tab1", SellFragment.class);
		Tab tab1 = getSupportActionBar().newTab();
		tab1.setTag(1);
		tab1.setTabListener(tl1);
		tab1.setIcon(getResources().getDrawable(R.drawable.icon_anbieten));
		
		TabListener<MyBaudealFragment> tl2 = new TabListener<MyBaudealFragment> (this, "Tab2", MyBaudealFragment.class);
		Tab tab2 = getSupportActionBar().newTab();
		tab2.setTag(2);
		tab2.setTabListener(tl2);
		tab2.setIcon(getResources().getDrawable(R.drawable.icon_home));
		
		TabListener<Tab3Fragment> tl3 = new TabListener<Tab3Fragment> (this, "Tab3", Tab3Fragment.class);
		Tab tab3 = getSupportActionBar().newTab();
		tab3.setTag(3);
		tab3.setTabListener(tl3);
		tab3.setIcon(getResources().getDrawable(R.drawable.icon_info));
		
		getSupportActionBar().addTab(tab0);
		getSupportActionBar().addTab(tab1);
		getSupportActionBar().addTab(tab2);
		getSupportActionBar().addTab(tab3);
		
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// After any push or pop, the content area's fragment is taken from the manager
				// itself, so back navigation keeps the field in step.
				currentlyOpenedFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		DebugLog.log("tab", "on resume");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The shared image cache is cleared on every destroy, not only when the process is killed
		// below.
		ImageCache.getInstance().clearCache();
		DebugLog.log("tab", "on destroy");
		
		openCnt++;
		DebugLog.log("heap", "open count: "+openCnt);
		
		// Example: with a normal heap, the third destroy in one process reaches openCnt 3, closes
		// all tracked tasks and kills the process; the catch kills it too if closing the tasks
		// throws.
		if(HeapHelper.isSmallHeap() || openCnt >= 3){
			openCnt=0;
			try{
				AsyncTaskManager.getInstance().closeAllTasks();
				android.os.Process.killProcess(android.os.Process.myPid());

			} catch (Exception e){
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		DebugLog.log("tab", "angebotactivity onCreateOptionsMenu");
		
		// Items are removed before being added, so repeated invalidations do not stack duplicates.
		if(abs != null){
			this.abs.removeItems(menu, this.getSupportActionBar());
			this.abs.addItems(menu, this.getSupportActionBar());
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids 0 to 4 are matched directly and reported as handled, id 1 included though it
		// does nothing; any other id, apart from home, goes to the default handling.
		switch (item.getItemId()) {
		case 0:
			openCategoryChooser();
			break;
		case 1:
			break;
		case 2:
			openShareIntent();
			
			break;
		case 3:
			if (currentlyOpenedFragment instanceof ISideMenuOpenable) {
				((ISideMenuOpenable)currentlyOpenedFragment).openSideMenu();
			}
			break;
		case 4:
			if (currentlyOpenedFragment instanceof ISideMenuOpenable) {
				showEditProduct(((ProductDetailFragment)currentlyOpenedFragment).getProduct());
			}
			break;
		case android.R.id.home:
			// Home opens the side menu only when no pushed screen is being opened.
			if (currentlyOpenedFragment instanceof ISideMenuOpenable && !inTransistion) {
				((ISideMenuOpenable)currentlyOpenedFragment).openSideMenu();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is always consumed, even when the current fragment has no side menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (currentlyOpenedFragment instanceof ISideMenuOpenable) {
				((ISideMenuOpenable)currentlyOpenedFragment).openSideMenu();
			}
			return true;
		} else {
			// Back asks for confirmation before finishing; while inTransistion is true the key
			// falls through to the default handling instead.
			if (keyCode == KeyEvent.KEYCODE_BACK && !inTransistion) {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					            dialog.dismiss();
					            finish();
					            break;
	
					        case DialogInterface.BUTTON_NEGATIVE:
					            dialog.dismiss();
					            break;
					        }
					    }
					};
	
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.closeApp))
					    .setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
					    .setNegativeButton(getResources().getString(R.string.no), dialogClickListener)
					    .show();
					return true;
				}
		}

		return super.onKeyDown(keyCode, event);
	}

	private void openCategoryChooser() {
		// Categories are numbered from 1 to Category.max while dialog items start at 0, hence the
		// shift; with max 3, items[0..2] hold categories 1..3 and a click on item 2 logs category
		// 3.
		final int category_cnt = Category.max;
		CharSequence[] items = new CharSequence[category_cnt];
		for (int i = 1; i <= category_cnt; ++i) {
			items[i - 1] = Category.getCategoryString(i);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Make your selection");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// A choice is only logged; nothing else changes.
				DebugLog.log("trans", "clicked: "+Category.getCategoryString(item+1));
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void openShareIntent() {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		String shareMessage = "blub";
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
	}

	/**
	 * Registers the observer on the shared product context before returning it; if registering
	 * throws, the trace is printed and the context is still returned.
	 */
	public ProductContextI getProductContext(ProductsLoadedObserver o) {
		try {
			pCxt.addObserver(o);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return getProductContext();
	}
	
	public ProductContextI getProductContext() {
		return pCxt;
	}
		
	@Override
	public boolean isInFavorites(){
		return isInFavorites;
	}
	
	@Override
	public boolean isInMyProducts(){
		return isInMyProducts;
	}
	
	@Override
	public void setNotInFavorites(){
		isInFavorites=false;
	}
	
	@Override
	public void setNotInMyProducts(){
		isInMyProducts=false;
	}
	
	@Override
	public void showProduct(Product p, boolean myproduct, boolean fav) { 
		// Marks a transition and drops to standard navigation, so the next tab selection
		// reattaches the cached tab fragment.
		inTransistion = true;
		removeTabs();
		
		// Own or favorite products replace the content; any other product is added over the
		// current fragment, which is only hidden, so its state stays alive under the detail view.
		// The else branch needs currentlyOpenedFragment to be set.
		if(myproduct || fav ){
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();

			Fragment mFragment = new ProductDetailFragment(p, myproduct, fav);
			currentlyOpenedFragment = mFragment;
			transaction.setCustomAnimations(R.anim.slide_in_bottom,R.anim.slide_out_top);

			transaction.replace(android.R.id.content, mFragment);
			transaction.addToBackStack(null);
			transaction.commit();
		} else {
			DebugLog.log("heap", "show myproduct add");

		    FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			
			Fragment mFragment = new ProductDetailFragment(p, myproduct, fav);
			
			transaction.hide(currentlyOpenedFragment);
			transaction.add(android.R.id.content, mFragment);
			currentlyOpenedFragment = mFragment;
			transaction.setCustomAnimations(R.anim.slide_in_bottom,R.anim.slide_out_top);
			transaction.addToBackStack(null);
			transaction.commit();
		} 
	}
	
	@Override
	public void showEditProduct(Product p){
		DebugLog.log("crash2", "show edit product");
		
		inTransistion = true;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		
		EditProductFragment mFragment = new EditProductFragment();
		
		// The product edited is read from the current fragment, not from the argument p, so a
		// ProductDetailFragment must be showing.
		mFragment.setEditProduct(((ProductDetailFragment)currentlyOpenedFragment).getProduct()); 

		currentlyOpenedFragment = mFragment;
		transaction.setCustomAnimations(R.anim.slide_in_bottom,R.anim.slide_out_top);
		
		transaction.replace(android.R.id.content, mFragment);
		transaction.addToBackStack(null);
		transaction.commit();

	}
	
	
	@Override
	public void showMap(String title, String address, double longitude, double latitude) {		
		// Coordinates go as separate double extras under the keys title, address, longitude and
		// latitude.
		Intent intent = new Intent(getApplicationContext(), MyMapActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("address", address);
		intent.putExtra("longitude", longitude);
		intent.putExtra("latitude", latitude);
		startActivity(intent);
	}

	@Override
	public void showMyData() {
		// allow network access on the UI thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		StrictMode.setThreadPolicy(policy);
		
		// Without a logged-in user the login dialog is shown and nothing is pushed.
		if(!ApiAdapter.currentUser()){

			showLoginScreen();

		}else {
			getSupportActionBar().setTitle(getResources().getString(R.string.actionBarMyData));
			
			inTransistion = true;

			// The profile is cached after the first successful read; null means it must be
			// fetched, and ReadUserDataTask then opens the matching screen itself. A successful
			// login clears the cache.
			if(profile == null){
				ReadUserDataTask t = new ReadUserDataTask();
				t.execute();
			} else {
				// Private profiles get the private data screen, all others the business data
				// screen.
				if(profile.isPrivateProfile()){
					showMyPrivateData(profile);
				} else {
					showMyBusinessData(profile);
				}
			}
		}
	}

	@Override
	public void showMyPrivateData(Person p) {
		removeTabs();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		// The profile reaches the fragment through a setter before the transaction commits.
		MyDataFragment mFragment = new MyDataFragment();
		mFragment.setProfileData(p);
		
		currentlyOpenedFragment = mFragment;
		transaction.setCustomAnimations(R.anim.slide_in_bottom,R.anim.slide_out_top);

		transaction.replace(android.R.id.content, mFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	@Override
	public void showMyBusinessData(Person p) {
		removeTabs();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		MyBusinessDataFragment mFragment = new MyBusinessDataFragment();
		mFragment.setProfileData(p);
		
		currentlyOpenedFragment = mFragment;
		transaction.setCustomAnimations(R.anim.slide_in_bottom,R.anim.slide_out_top);

		transaction.replace(android.R.id.content, mFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void showMyOffers(){ 
		// Set before the login check, so it stays true even when only the login dialog appears.
		isInMyProducts=true;
		
		// allow network access on the UI thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		StrictMode.setThreadPolicy(policy);
		
		if(!ApiAdapter.currentUser()){
			showLoginScreen();

		} else { 
			getSupportActionBar().setTitle(getResources().getString(R.string.actionBarMyOffers));
			
			inTransistion = true;
			removeTabs();
			
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();

			Fragment mFragment = new MyOffersFragment();
			currentlyOpenedFragment = mFragment;
			transaction.setCustomAnimations(R.anim.slide_in_bottom,R.anim.slide_out_top);

			transaction.replace(android.R.id.content, mFragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}
	
	@Override
	public void showFavorites() { 
		// allow network access on the UI thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		StrictMode.setThreadPolicy(policy);
		
		if(!ApiAdapter.currentUser()){

			showLoginScreen();

		} else { 
			getSupportActionBar().setTitle(getResources().getString(R.string.actionBarFavorites));
			
			// Unlike the offers flag in showMyOffers, this flag is set only once a user is logged
			// in.
			isInFavorites=true;
			inTransistion = true;
			removeTabs();
			
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();

			Fragment mFragment = new FavoritesFragment();
			currentlyOpenedFragment = mFragment;
			transaction.setCustomAnimations(R.anim.slide_in_bottom,R.anim.slide_out_top);

			transaction.replace(android.R.id.content, mFragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	@Override
	public void showLoginScreen() {
		Dialog d = new LoginDialog(this,this,R.style.AppTheme);
		d.setTitle("Anmelden");

		// Display the dialog
		d.show();
	}

	@Override
	public void showSearchAgent(){
		// allow network access on the UI thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		StrictMode.setThreadPolicy(policy);
		
		if(!ApiAdapter.currentUser()){

			showLoginScreen();

		} else { 
			getSupportActionBar().setTitle(getResources().getString(R.string.actionBarSearchAgent));
			
			inTransistion = true;
			removeTabs();
			
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();

			Fragment mFragment = new SearchAgentFragment();
			currentlyOpenedFragment = mFragment;
			transaction.setCustomAnimations(R.anim.slide_in_bottom,R.anim.slide_out_top);

			transaction.replace(android.R.id.content, mFragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}
	
	SearchItem si;
	
	@Override
	public void showAddSearchItem(SearchItem item){

		// Kept so the item can be fetched later through getSearchItemObject; a null item is stored
		// as is.
		si = item;
		
		inTransistion = true;
		removeTabs();
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		// Unlike the other pushed screens, no custom animation and no action bar title are set
		// here.
		Fragment mFragment = new CreateSearchItemFragment();
		currentlyOpenedFragment = mFragment;

		transaction.replace(android.R.id.content, mFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * The removal and the pop run at once, so currentlyOpenedFragment then points at the fragment
	 * shown again. The pending search item update is dropped as well.
	 */
	@Override
	public void closeCurrentFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.remove(currentlyOpenedFragment);
		transaction.commit();
		fm.popBackStack();
		fm.executePendingTransactions();
		
		needsUpdate = null;
	}
	

	/**
	 * Tab helpers
	 */
	@Override
	public void restoreTabs(){
		DebugLog.log("tab", "restore tabs angebotactivity");
		
		// restoreTabs and removeTabs change the mode and rebuild the menu only when the mode
		// actually differs, sparing redundant menu rebuilds.
		if(ActionBar.NAVIGATION_MODE_TABS != getSupportActionBar().getNavigationMode()){
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	public void removeTabs(){
		if(getSupportActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD){
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			supportInvalidateOptionsMenu(); 
		}
	}
	
	@Override
	public void adjustActionBar(ActionBarItemSwitcher abs) {
		DebugLog.log("tab", "adjust actionbar angebotactivity");

		// The menu rebuild leads to onCreateOptionsMenu, which swaps in this switcher's items.
		this.abs = abs;
		supportInvalidateOptionsMenu(); // calls invalidateOptionMenu
	}	

	@Override
	public void login(LoginListener ls, String name, String pwd) {
		// Returns at once; the outcome arrives later through the listener's loginSuccess or
		// loginFailed.
		Login login = new Login(ls, name, pwd);
		login.execute();
	}
	
	@Override
	public void logout() {	
	}
	
	

	/**
	 * Fetches the profile off the UI thread, then caches it in profile and opens the matching data
	 * screen.
	 */
	public class ReadUserDataTask extends AsyncTask<Void, Void, Person>{

		private ProgressDialog progDialog;

		protected Person doInBackground(Void... views) {
		    // The progress dialog is shown from the background through runOnUiThread; that
		    // runnable is queued before the result, so progDialog is set by the time onPostExecute
		    // dismisses it.
		    runOnUiThread(new Runnable() {

		        @Override
		        public void run() {
					progDialog = ProgressDialog.show(AngebotActivity.this, getResources().getString(R.string.mydata_readData_title), getResources().getString(R.string.mydata_readData), true);
					progDialog.setCancelable(false);
		        }
		    });  


				return ApiAdapter.getProfileData();
		
		}

		protected void onPostExecute(final Person p) {
		    runOnUiThread(new Runnable() {

		        @Override
		        public void run() {
					progDialog.dismiss();
		        }
		    });

			// On failure only a toast appears; profile stays null, so the next showMyData tries
			// again.
			if(p == null){
				try{
					Toast t = Toast.makeText(getApplicationContext(), "Beim auslesen der Nutzerdaten ist ein Fehler aufgetreten", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}catch(Exception e){
					e.printStackTrace();
				}
			} else {
				profile = p;

				if(p.isPrivateProfile()){
					showMyPrivateData(p);
				} else {
					showMyBusinessData(p);
				}
			}

		}
	} 
	
	@Override
	public SearchItem getSearchItemObject(){
		
		return AngebotActivity.this.si;
	}
	
	/**
	 * Runs ApiAdapter.login off the UI thread with the given name and password, then reports to
	 * the listener, which may be null.
	 */
	public class Login extends AsyncTask<Void, Void, Boolean>{
		
		private String name, pwd;
		private LoginListener ls;
		
		public Login(LoginListener ls, String name, String pwd){
			this.name = name;
			this.pwd = pwd;
			this.ls = ls;
		}
		
		@Override
		public Boolean doInBackground(Void... params) {
			return ApiAdapter.login(name, pwd);
		}
		
		@Override
		public void onPostExecute(Boolean v){
			if (v) {
				profile = null; // read again for the user now logged in
				if (ls != null) {
					ls.loginSuccess();
				}
			} else {
				if (ls != null) {
					ls.loginFailed();
				}
			}
		}
	}    
	
	public class Logout extends AsyncTask<Void, Void, Boolean>{

		@Override
		public Boolean doInBackground(Void... params) {
			return true;
		}

		@Override
		public void onPostExecute(Boolean v){
		}
	}

	@Override
	public void setSearchItems(List<SearchItem> list){
		// Keeps the given list itself, so addSearchItem then appends to the caller's list.
		searchItems = list;
	}
	
	
	@Override
	public void addSearchItem(SearchItem item) {
		searchItems.add(item);
	}

	@Override
	public List<SearchItem> getSearchItems() {
		return searchItems;
	}

	@Override
	public void setNeedsUpdate(SearchItem item) {
		needsUpdate = item;
	}

	@Override
	public SearchItem getNeedsUpdate() {
		// Read-once: the item is returned and cleared, so a second call returns null until
		// setNeedsUpdate runs again.
		SearchItem tmp = needsUpdate;
		needsUpdate = null;
		return tmp;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
        DebugLog.log("AngebotActivity", "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode );
	    // Only results with this request code go to the Facebook wrapper; all others end after the
	    // logging.
	    if ( requestCode == 32665 ) {
	    	fb.authorizeCb( requestCode, resultCode, data );
	    }
	}
	
	/**
	 * Post to facebook wall
	 */
	public void postToFbWall(String msg, String name, String picture, String link, String description) {
		// The wrapper is made on first use and reused for later posts.
		if (fb == null) {
			 fb = new FacebookWrapper("YOUR_FACEBOOK_APP_ID", this, getApplicationContext(), new String[] { "publish_stream" });
		}

		this.postToWallMsg = "";
		this.postToWallMsg = msg;

		this.postToWallName = name;
		this.postToWallPicture = picture;
		this.postToWallLink = link;
		this.postToWallDescription = description;
		
		// With a valid session the post starts at once; otherwise a listener posts once
		// authentication succeeds, and a failed authentication posts nothing.
		if (this.fb.getFacebook().isSessionValid()) { 
			postMessageInThread();
		} else {

			SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {
				@Override
				public void onAuthSucceed() {
					postMessageInThread();
				}

				@Override
				public void onAuthFail(String error) {
				}
			};

			SessionEvents.addAuthListener(listener);
			fb.login();
		}
	}
	 
	/** 
	 * Post message to facebook wall in separate thread
	 */
	private void postMessageInThread() {
		// The network post runs on its own thread; both outcomes are shown as toasts through
		// mFacebookHandler on the UI thread.
		Thread t = new Thread() {
			public void run() {

				try {

					fb.postMessageOnWall(postToWallMsg, postToWallName, postToWallPicture, postToWallLink, postToWallDescription);
					mFacebookHandler.post(mUpdateFacebookNotification);

				} catch (Exception e) {
					e.printStackTrace();
					mFacebookHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "Beim Teilen auf Facebook ist ein Fehler aufgetreten", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		};
		t.start();
	}

	/**
	 * One listener per tab, holding that tab's fragment so it is detached on unselect and attached
	 * again on select rather than rebuilt.
	 */
	private class TabListener<T extends Fragment> implements ActionBar.TabListener {

		private final Activity mActivity;
	    private final String mTag;
	    private final Class<T> mClass;
	    private Fragment mFragment;
	
	    /** Constructor used each time a new tab is created.
	      * @param activity  The host Activity, used to instantiate the fragment
	      * @param tag  The identifier tag for the fragment
	      * @param clz  The fragment's Class, used to instantiate the fragment
	      */
	    public TabListener(Activity activity, String tag, Class<T> clz) {
	    	mActivity = activity;
	    	mTag = tag;
	    	mClass = clz;
	    	
	    	// Picks up a fragment restored under the same tag, so a recreated activity reuses it
	    	// instead of adding a second one.
	    	mFragment = ((SherlockFragmentActivity)mActivity).getSupportFragmentManager().findFragmentByTag(mTag);
	    }
	
	    /* The following are each of the ActionBar.TabListener callbacks */
	    @Override
	    public void onTabSelected(Tab tab, FragmentTransaction ft) { 
	    	DebugLog.log("heap", "§§ angebotactivity onTabSelected start");
	    	DebugLog.logHeap(this.getClass()); 
	    	
	    	// The tag set in onCreate, 0 to 3, picks the title; any other tag leaves the title
	    	// unchanged.
	    	int tabNum = (Integer)tab.getTag();
	    	
	    	AngebotActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	    	AngebotActivity.this.getSupportActionBar().setDisplayUseLogoEnabled(true);
	    	
	    	if (tabNum == 0) {
	    		AngebotActivity.this.getSupportActionBar().setTitle(getResources().getString(R.string.actionBarTabNameOffers));
		    } else if (tabNum == 1) {
		    	AngebotActivity.this.getSupportActionBar().setTitle(getResources().getString(R.string.actionBarTabNameSell));
		    } else if (tabNum == 2) {
		    	AngebotActivity.this.getSupportActionBar().setTitle(getResources().getString(R.string.actionBarTabNameMyBauDeal));
		    } else if (tabNum == 3) {
		    	AngebotActivity.this.getSupportActionBar().setTitle(getResources().getString(R.string.actionBarTabNameGeneral));
		    } 

	    	DebugLog.log("tab", "onTabSelected "+tab.getTag());
	    	DebugLog.log("tab", tab.getTag().toString());
	    	
	    	// Coming back from a pushed screen, the flag is cleared and an existing fragment is
	    	// attached and returned early; with no fragment yet, selection goes on as normal.
	    	if (inTransistion) {
	    		DebugLog.log("tab", "in transition");

	    		inTransistion=false;
	    		if (mFragment != null) {
	    			DebugLog.log("tab", "intransistion mfragment is null");
					ft.attach(mFragment);
					currentlyOpenedFragment=mFragment;
		    		return;
				}
			}

	        // The first selection builds the fragment by class name and puts it in the content
	        // area under its tag; later selections only attach it again if it was detached.
	        if (mFragment == null) {
	        	DebugLog.log("tab", "not in transition mfragement = null");

	            mFragment = Fragment.instantiate(mActivity, mClass.getName());
	            ft.replace(android.R.id.content, mFragment, mTag);
	        } else {
	        	DebugLog.log("tab", "not in transition mfragement != null");
	        	
	        	if (mFragment.isDetached()) {
	        		DebugLog.log("tab", "not in transition and detached");

	        		ft.attach(mFragment);
				}
	        }
	        currentlyOpenedFragment=mFragment;
	        
	        DebugLog.log("heap", "§§ angebotactivity onTabSelected end");
	        DebugLog.logHeap(this.getClass());
	    }
	
	    @Override
	    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	        if (mFragment != null) {
	        	DebugLog.log("tab", "detach fragment");

	            // Detaching keeps the fragment in the manager while its view is torn down, which
	            // lets onTabSelected attach the same instance later.
	            ft.detach(mFragment);
	        }
	    }
	
	    /**
	     * Selecting the current tab again does nothing.
	     */
	    @Override
	    public void onTabReselected(Tab tab, FragmentTransaction ft) {}
	}
}
