/*
 * Shows products as a three-column tile wall inside a custom scroll view, with a search box,
 * pull-to-refresh, a distance label and a category side menu. onCreate picks a batch size from the
 * heap class and takes the product context from the host activity. onCreateView either redraws
 * products the context already holds or asks it to load them; the context then calls
 * offerWallProductsLoaded, which parses the saved file into the product list and calls
 * paintOfferWall. fillImages then appends one batch of tiles to the shortest columns.
 * columnHeight, imagesToLoad, loading and the context's last-loaded index are shared between these
 * steps, and invalidateOfferWall must run before any reload so columns and counters start empty.
 */
package at.evterel.baudeal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.evterel.baudeal.actionbarswitcher.OfferWallActionBar;
import at.evterel.baudeal.location.MyLocation;
import at.evterel.baudeal.models.Category;
import at.evterel.baudeal.models.Product;
import at.evterel.baudeal.parser.JsonProductParser;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.HeapHelper;
import at.evterel.baudeal.util.ImageCache;
import at.evterel.baudeal.util.ScreenSizeHelper;
import at.evterel.baudeal.util.TimeLogger;
import at.evterel.baudeal.view.MyScrollView;
import at.evterel.baudeal.view.OfferWallImageView;

import com.devspark.sidenavigation.lib.ISideMenuOpenable;
import com.devspark.sidenavigation.lib.ISideNavigationCallback;
import com.devspark.sidenavigation.lib.SideNavigationView;

import java.io.FileNotFoundException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the products-loaded observer, the side-menu click callback and the side-menu opener for
 * the host activity.
 */
public class Tab0Fragment extends Fragment implements ProductsLoadedObserver, ISideNavigationCallback, ISideMenuOpenable {
	
	/**
	 * A value of -1 means all categories; side-menu position 0 resets it to -1, and it is passed
	 * to every product load.
	 */
	private int currentCategory = -1;
	/**
	 * Running estimated height of each tile column, in dp; index i stands for column i+1.
	 * getColumn adds to the smallest entry, so the next tile lands in the shortest column.
	 */
	private int[] columnHeight = new int[3];
	/**
	 * column0 is a spacer whose height is set to pixelBelowTop in the first layout pass; only
	 * columns 1 to 3 receive product tiles.
	 */
	private LinearLayout column1, column2, column3, column0;
	private RelativeLayout viewContainer, scrollContainer;
	
	public ProductContextI pCxt;
	
	private SideNavigationView sideNavigationView;
	
	public TextView distance;
	
	private MyScrollView ll;
	private Button searchBtn;
	private EditText searchTxt;
	private TextView refreshTxt;
	private ImageView refreshAnim;
	private TextView nothingFound;
	private ListView sideNavigationMenuList;

	/**
	 * A single listener instance is shared by every tile; it is created in onCreateView before any
	 * tile is built.
	 */
	private ImageClickListener imgListener = null;
	private LinearLayout columnContainer;
	
	public int currentPage = 0;
	
	AnimationDrawable frameAnimation = null;
	
	private FragmentSwitcher fs;
	
	/**
	 * True while a product request or a thumbnail batch is in flight. It is cleared when the last
	 * thumbnail of a batch arrives, when fillImages finds nothing left, or on invalidateOfferWall.
	 */
	public boolean loading = false;
	/**
	 * Number of thumbnails of the current batch not yet delivered; while it is above zero,
	 * fillImages refuses to start another batch.
	 */
	private int imagesToLoad = 0;
	
	/**
	 * Batch sizes per heap class: small and medium heaps both get 11 tiles and large heaps 15.
	 * imagesPerLoad holds the small value until onCreate chooses.
	 */
	private final int imagesPerLoadForSmallHeap = 11;
	private final int imagesPerLoadForMediumHeap = 11;
	private final int imagesPerLoadForBigHeap = 15;
	public int imagesPerLoad = imagesPerLoadForSmallHeap;
	
	/* distance between the top of the screen 
	 * up to the position, from which the map 
	 * starts to get mover together with the
	 * offers */
	public int pixelAboveTop = 0;
	/**
	 * Screen height minus twice the action bar height; used as the height of column0 and of the
	 * side menu.
	 */
	private int pixelBelowTop = 0;
	public int searchPixelAboveTop = 0;
	/**
	 * Set to 45dp + 76dp = 121dp; a scroll offset below pixelAboveTop minus this value (147 - 121
	 * = 26dp) counts as a pull to refresh.
	 */
	private int refreshPixelAboveTop = 0;
	/* position, where the offers and the map
	 * start to move together */
	public int top = 0;
	
	/**
	 * Saved on each touch and when a tile is clicked, then restored by the first-layout listener
	 * when the view is rebuilt.
	 */
	private int scrollYPos = 0;

	private int listViewTouchAction;
	
	public Tab0Fragment() {
		super();
	}
	
	@Override
	public void onCreate(Bundle b) {
		TimeLogger.setStrat();
		TimeLogger.logElapsedTime();
		super.onCreate(b);
		
		DebugLog.log("heap", "tab0 on create");
		DebugLog.logHeap(this.getClass());
		
		currentCategory = -1;
		
		DebugLog.log("tab", "-on create-");
		
		// Batch size follows the heap class reported by HeapHelper, so devices with a larger heap
		// build more tiles per call to fillImages.
		if (HeapHelper.isSmallHeap()) {
			this.imagesPerLoad = this.imagesPerLoadForSmallHeap;
		} else if (HeapHelper.isMediumHeap()) {
			this.imagesPerLoad = this.imagesPerLoadForMediumHeap;
		} else {
			this.imagesPerLoad = this.imagesPerLoadForBigHeap;
		}
		
		// The host activity must be an AngebotActivity that also implements FragmentSwitcher, or
		// these casts throw ClassCastException. The fragment passes itself, and it implements
		// ProductsLoadedObserver.
		pCxt = ((AngebotActivity)getActivity()).getProductContext(this);
		fs = (FragmentSwitcher) getActivity();
		
		DebugLog.log("trans", "1: ---------oncreate--------");

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		DebugLog.log("heap", "tab0 onCreateView start");
		DebugLog.logHeap(this.getClass());
		
		// A new view starts with empty columns, so the height estimates restart from zero.
		columnHeight[0] = 0;
		columnHeight[1] = 0;
		columnHeight[2] = 0;		

		((AngebotActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		
		DebugLog.log("tab", "-on create view-");
		
		MyLocation ml = MyLocation.getInstance();
		// A coordinate of exactly 0 counts as unknown and becomes -1. If either one is unknown,
		// the no-GPS dialog is shown, but the product load below still runs with the -1 values.
		double longi = ml.getLongitude() == 0 ? -1 : ml.getLongitude();
		double lati = ml.getLatitude() == 0 ? -1 : ml.getLatitude();
		if (longi == -1 || lati == -1) {
			noGps();	
		}
		
		this.viewContainer = (RelativeLayout) inflater.inflate(R.layout.tab0, container, false);
		this.distance = (TextView) viewContainer.findViewById(R.id.distance);
		
		scrollContainer = (RelativeLayout) viewContainer.findViewById(R.id.scrollContainer);
		scrollContainer.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				
			}
		});
		
		this.column0 = (LinearLayout) viewContainer.findViewById(R.id.column0);
		this.column1 = (LinearLayout) viewContainer.findViewById(R.id.column1);
		this.column2 = (LinearLayout) viewContainer.findViewById(R.id.column2);
		this.column3 = (LinearLayout) viewContainer.findViewById(R.id.column3);
		
		refreshAnim = (ImageView) viewContainer.findViewById(R.id.refreshAnim);
		// The background of refreshAnim must be an AnimationDrawable, or this cast fails; it is
		// started and stopped by the pull-to-refresh gesture.
		frameAnimation = (AnimationDrawable) refreshAnim.getBackground();
		refreshTxt = (TextView) viewContainer.findViewById(R.id.refreshTV);
		nothingFound = (TextView) viewContainer.findViewById(R.id.nothingfound);
		
		ll = (MyScrollView) viewContainer.findViewById(R.id.offerScroll);
		// Gives the custom scroll view a back-reference to this fragment.
		ll.setTab0(this);
		ll.setOnTouchListener(new ScrollViewTouchListener());
		ll.setSmoothScrollingEnabled(true);
		
		// Runs once: the listener removes itself on the first layout pass, when dp sizes and the
		// action bar height can be resolved.
		ll.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				ll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				Resources r = getResources();
				// Converts the fixed dp offsets to pixels. At density 2.0, pixelAboveTop = 294,
				// searchPixelAboveTop = 90, refreshPixelAboveTop = 90 + 152 = 242 and top = 204.
				pixelAboveTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 147, r.getDisplayMetrics());
				searchPixelAboveTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
				refreshPixelAboveTop = searchPixelAboveTop + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76, r.getDisplayMetrics());
				
				int actionBarHeight = 0;
				TypedValue tv = new TypedValue();
				if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				     actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
				}
				
				// Falls back to a fixed height when ScreenSizeHelper has none; the static field is
				// written, so later readers see the same value.
				if (ScreenSizeHelper.screenHeight == 0) {
					ScreenSizeHelper.screenHeight = 762;
				}
				
				// Example: 762 - 2 * 56 = 650 pixels.
				pixelBelowTop = ScreenSizeHelper.screenHeight - actionBarHeight * 2;
				
				column0.getLayoutParams().height = pixelBelowTop;
				column0.invalidate();
				
				top = pixelAboveTop - searchPixelAboveTop;

				/*
				 * set scroll value/position to the position it had before changing to
				 * another activity, program etc.
				 */
				DebugLog.log("Tab0Fragment", "onCreateView - set scroll position to: " + scrollYPos + ", getScrollY would be: " + ll.getScrollY());
				// A saved position at or above the search-bar offset parks the wall at that
				// offset, which hides the header above the search box; otherwise the saved
				// position is restored. Each scrollTo is repeated in a posted Runnable so it
				// applies again after pending layout work.
				if (scrollYPos <= pixelAboveTop - searchPixelAboveTop) {
					DebugLog.log("scroll", scrollYPos + "<=" + (pixelAboveTop - searchPixelAboveTop));
					DebugLog.log("scroll", "scroll to 2: " + (pixelAboveTop - searchPixelAboveTop));
					ll.setFocusableInTouchMode(true);
					ll.setFocusable(true);
					ll.requestFocus();
					ll.scrollTo(0, pixelAboveTop - searchPixelAboveTop);
					ll.post(new Runnable() {
					
						@Override
						public void run() {
							DebugLog.log("scroll", "scroll to 2.2");
							ll.scrollTo(0, pixelAboveTop - searchPixelAboveTop);
						}
					});
				} else {
					DebugLog.log("scroll", "scroll to 3");
					ll.scrollTo(0, scrollYPos);
					ll.post(new Runnable() {
					
						@Override
						public void run() {
							ll.scrollTo(0, scrollYPos);
						}
					});
				}
				
				// searchTxt is only assigned further down in onCreateView, but this listener runs
				// after layout, by which time it is set.
				searchTxt.clearFocus();
				scrollContainer.setFocusableInTouchMode(true);
				scrollContainer.requestFocus();
			}
		});
		
		columnContainer = (LinearLayout) viewContainer.findViewById(R.id.columnContainer);
		Arrays.fill(this.columnHeight, 0);
		
		this.imgListener = new ImageClickListener();
		// When the context already holds products, as when the view is recreated, all tiles are
		// redrawn from index 0. Example: last loaded 30 and batch 11 gives end 31, so tiles 0 to
		// 30; with last loaded 5 the end stays at 11.
		if (pCxt != null && pCxt.getOfferWallProducts() != null && pCxt.getOfferWallProducts().size() > 0) {
			DebugLog.log("tab", "loaded already1");
			
			int start = 0;
			int end = this.imagesPerLoad;
			if (pCxt.getOfferWallLastLoadedImage() > end) {
				end = pCxt.getOfferWallLastLoadedImage() + 1;
			}
			
			DebugLog.log("load", "oncreateview fillimage s: " + start + " end: " + end);
			// Cleared so the batch gate in fillImages does not block the redraw.
			imagesToLoad = 0;
			fillImages(start, end);
		} else {
			DebugLog.log("trans", "not loaded1");
			loadOfferWallProducts(currentCategory, longi, lati);
		}
		
		sideNavigationView = (SideNavigationView) viewContainer.findViewById(R.id.side_navigation_view);
		sideNavigationView.setMenuClickCallback(this);
		sideNavigationView.registerMovingView(columnContainer);
		sideNavigationMenuList = (ListView) sideNavigationView.findViewById(R.id.side_navigation_listview);
		sideNavigationMenuList.setOnTouchListener(new ScrollViewTouchListener());
		
		// While the recorded touch action is a move, each scroll callback nudges the side-menu
		// list by one pixel.
		sideNavigationMenuList.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (listViewTouchAction == MotionEvent.ACTION_MOVE) {
					sideNavigationMenuList.scrollBy(0, -1);
				}
			}
		});
		
		searchTxt = (EditText) ll.findViewById(R.id.searchTxt);
		searchTxt.setGravity(Gravity.BOTTOM);
		// Triggers refresh only when the text becomes empty after being non-empty, which is when
		// the user clears a search. Example: "ab" to "" sees wasEmpty false in beforeTextChanged
		// and refreshes; typing into an empty box sets wasEmpty true and does not refresh.
		searchTxt.addTextChangedListener(new TextWatcher() {
			
			// Holds whether the text was empty just before the current change; beforeTextChanged
			// sets it and onTextChanged reads it.
			boolean wasEmpty = false;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().equals("") && !wasEmpty) {
					refresh();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (s.toString().equals("")) {
					wasEmpty = true;
				} else {
					wasEmpty = false;
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		searchBtn = (Button) ll.findViewById(R.id.searchBtn);
		// Non-empty text filters the current products, and empty text reloads the full list.
		// Afterwards the keyboard is hidden and focus moves to scrollContainer, so the search box
		// does not keep focus.
		searchBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String txt = searchTxt.getText().toString();
				if (txt.length() > 0) {
					searchProducts(txt);
				} else {
					DebugLog.log("trans", "search clicked, refresh");
					refresh();
				}
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
				
				searchTxt.clearFocus();
				scrollContainer.setFocusableInTouchMode(true);
				scrollContainer.requestFocus();
			}
		});
		
		// The side menu is filled only once categories are known; openSideMenu fills it again
		// later.
		if (Category.getAllCategories().size() > 0) {
			setSideMenuEntries();
		}
		
		DebugLog.log("heap", "tab0 onCreateView end");
		DebugLog.logHeap(this.getClass());

		return viewContainer;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		DebugLog.log("heap", "tab0 onResume start");
		DebugLog.logHeap(this.getClass());
		
		// A hidden fragment leaves the action bar and tabs alone, so it does not override another
		// visible tab's setup.
		if (isHidden()) {
			DebugLog.log("tab", "dont resume tab0fragment, because it is hidden");
		} else {
			DebugLog.log("tab", "-on resume-");
			fs.adjustActionBar(new OfferWallActionBar());
			fs.restoreTabs();
			
			DebugLog.log("heap", "tab0 onResume end");
			DebugLog.logHeap(this.getClass());
		}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Clears the wall and drops references; after this, loadOfferWallProducts does nothing
		// because pCxt is null.
		invalidateOfferWall();
		pCxt = null;
		fs = null;
		sideNavigationView = null;
		
		DebugLog.log("tab", "destroy tab 0");
		((AngebotActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
	}
	
	private void noGps() {
		// The dialog's only button retries the location lookup.
		new AlertDialog.Builder(getActivity())
			.setTitle(getActivity().getResources().getString(R.string.offerwall_nogps_title))
			.setMessage(getActivity().getResources().getString(R.string.offerwall_nogps_txt))
			.setNegativeButton("Erneut versuchen", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getLocation();
					dialog.cancel();
				}
			}).show();
	}
	
	/**
	 * Shows a non-cancelable progress dialog and asks MyLocation for a fix with a 15-second
	 * timeout. On success the coordinates are stored and, on the UI thread, the wall is cleared
	 * and reloaded for the current category. Any exception in the callback shows an error toast
	 * instead.
	 */
	private void getLocation() {
		final ProgressDialog progDialog = ProgressDialog.show(getActivity(), "Laden...","Position wird ausgelesen", true);
		progDialog.setCancelable(false);
		
		final MyLocation myLocation = MyLocation.getInstance();
		
		final MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
			@Override	
			public void gotLocation (final Location location) {				
				progDialog.dismiss();
	
				try {
					// A null location throws here and ends up in the catch below, which reports
					// the failure.
					Double lati = location.getLatitude();
					Double longi = location.getLongitude();
					
					if (longi != null &&  lati != null) {
	
						DebugLog.log("trans", "long: " + longi +  " lat: " + lati);
						final Double longitude=longi;
						final Double latitude=lati;
	
						myLocation.setLongitude(longi);
						myLocation.setLatitude(lati);
						
						// Clearing views, toasts and the reload must run on the main thread, so
						// they are posted to it.
						Tab0Fragment.this.getActivity().runOnUiThread(new Runnable() {
	
							@Override
							public void run() {
								invalidateOfferWall();
								Toast t = Toast.makeText(getActivity().getApplicationContext() , "Standort konnte gefunden werden", Toast.LENGTH_LONG);
								t.setGravity(Gravity.CENTER, 0, 0);
								t.show();
								
								loadOfferWallProducts(currentCategory, longitude, latitude);
							}
						});
						
					}
				} catch (Exception e) {
					Tab0Fragment.this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast t = Toast.makeText(getActivity().getApplicationContext() , "Position kann nicht abgefragt werden", Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});					
				}
				
				
			}
		};
		
		boolean found = myLocation.getLocation(getActivity(), locationResult, 15000L);
		
		// A false return means no lookup was started, so the dialog is closed at once and the
		// failure is shown.
		if (!found) {
			progDialog.dismiss();
			Toast t = Toast .makeText(getActivity().getApplicationContext() , "Position kann nicht abgefragt werden", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show(); 
		}
		
	}
	
	/**
	 * Matches case-insensitively on name first, then on description, and each product is added at
	 * most once. The match list replaces the context's product list, so a later search filters the
	 * already-filtered list until refresh reloads from the server.
	 */
	@SuppressLint("DefaultLocale")
	private void searchProducts(String txt) {
		ProgressDialog progDialog = ProgressDialog.show(getActivity(), "Suchen...",	"", true);
		progDialog.setCancelable(false);
		
		List<Product> pList = new ArrayList<Product>();
		for (Product p : pCxt.getOfferWallProducts()) {
			if (p.getName().toLowerCase().contains(txt.toLowerCase())) {
				pList.add(p);
			} else if (p.getDescription().toLowerCase().contains(txt.toLowerCase())) {
				pList.add(p);
			}
		}

		invalidateOfferWall();
		pCxt.setOfferWallProducts(pList);
		paintOfferWall();	

		// paintOfferWall hid the label first, so it shows only for an empty result.
		if (pList.size() <= 0) {
			this.nothingFound.setVisibility(View.VISIBLE);
		}
		
		progDialog.dismiss();
	}
	
	private void setSideMenuEntries() {
		List<String> catList = Category.getAllCategories();
		// Inserting the all-categories label at index 0 is why position 0 maps to category -1 in
		// onSideNavigationItemClick.
		catList.add(0, getActivity().getResources().getString(R.string.sidemenu_allcategories));
		sideNavigationView.setMenuItems(catList);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sideNavigationView.getLayoutParams();
		params.height = sideNavigationView.getHeightInDip(getActivity());
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
		     actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		
		if (ScreenSizeHelper.screenHeight == 0) {
			ScreenSizeHelper.screenHeight = 762;
		}
		
		pixelBelowTop = ScreenSizeHelper.screenHeight - actionBarHeight * 2;
		
		// The dip-based height set above is overwritten; the menu ends up as tall as column0.
		params.height = pixelBelowTop;
		sideNavigationView.setLayoutParams(params);
		
		// The open menu covers 80% of the screen width; for example, 1080 pixels gives 864.
		sideNavigationView.setOpenWidth(0.8f * outMetrics.widthPixels);
	}
	
	/**
	 * Appends the tiles for products [start, end) to the columns. It returns at once while an
	 * earlier batch still has thumbnails pending, and it clears loading when start is past the
	 * list or start >= end. The end is clamped to the list size: a list of 25 with start 22 and
	 * end 33 builds 3 tiles.
	 */
	public void fillImages(int start, int end) {
		if (imagesToLoad > 0) {			
			DebugLog.log("load", "not ready");
			return;			
		}
		
		if (pCxt.getOfferWallProducts().size() <= start || start >= end) {
			DebugLog.log("load", "end reached. list size: " + pCxt.getOfferWallProducts().size());
			this.loading = false;
			return;
		} else {
			this.loading = true;
			end = Math.min(end, pCxt.getOfferWallProducts().size());
			List<Product> products = pCxt.getOfferWallProducts().subList(start, end);
			imagesToLoad = products.size();
			for (int i = 0; i < products.size(); i++) {
				final Product prod = products.get(i);
				
				final OfferWallImageView owiv = new OfferWallImageView(getActivity().getApplicationContext(), null);
				owiv.setOnClickListener(this.imgListener);
				
				NumberFormat nf = NumberFormat.getInstance();
				// A price of 0 shows the free text; any other price shows the currency and the
				// locale-formatted amount with exactly two fraction digits, so 12.5 becomes 12.50
				// (12,50 in a German locale).
				if (prod.getPrice() == 0) {
					owiv.setPrice(getActivity().getResources().getString(R.string.free));
				} else {
					nf.setMaximumFractionDigits(2);
					nf.setMinimumFractionDigits(2);
					owiv.setPrice(prod.getCurrency() + " " + nf.format(prod.getPrice()));
				}
				
				owiv.setId(prod.getId());
				owiv.setTag(prod.getId());
				
				owiv.setImgCacheKey(prod.getThumbUrl());
				
				// pos is the index in the whole product list; the click and touch listeners use it
				// to look up the product.
				owiv.setPos(i + start);
				
				// The image stays hidden until the layout listener below has sized it, so it never
				// shows with the wrong proportions.
				owiv.getImageView().setVisibility(View.GONE);
				owiv.getImageView().setTag(i + start);		
				
				owiv.getImage().getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				    private boolean set = false;

					@Override
					public void onGlobalLayout() {
						// size the image once its parent is laid out, keeping the product's aspect ratio
						if (!set && owiv.getImage().getParent() != null) {
							int maxWidth = ((RelativeLayout) owiv.getImage().getParent()).getWidth();
							
							// Example: a 400x300 product in a 300-pixel-wide parent has ratio
							// 1.333, so it gets a height of 225.
							float ratio = (float) prod.getWidht() / (float) prod.getHeight();
							int maxHeight = (int) (maxWidth / ratio);
							
							ViewGroup.LayoutParams params = owiv.getImage().getLayoutParams();
							params.height = maxHeight;
							params.width = maxWidth;
							owiv.getImage().setLayoutParams(params);
							
							owiv.getImage().setVisibility(View.VISIBLE);
							
							set = true;
						}
					}
				});
				
				LinearLayout col = getColumn(prod.getWidht(), prod.getHeight());
				col.addView(owiv);
				// Updated per tile, so the context always holds the index of the last tile built;
				// paintOfferWall and onCreateView derive their ranges from it.
				pCxt.setOfferWallLastLoadedImage(i + start);
				ImageCache.getInstance().getImage(prod.getThumbUrl(), new ImageCache.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, String viewTag) {
						// Only a bitmap whose tag matches the tile's cache key is shown and
						// counted toward imagesToLoad; when the count reaches zero, the next batch
						// may start.
						if (owiv.getImgCacheKey().equals(viewTag)) {
							owiv.getImageView().setImageBitmap(bitmap);
							imagesToLoad--;
							if (imagesToLoad <= 0) {		
								loading = false;
							}	
						}
					}
				});
			}
			
			DebugLog.logHeap(this.getClass());
			
		}
	}
	
	/**
	 * Picks the column with the smallest estimated height, with ties going to the lowest index
	 * because the comparison is strict. The tile's estimated height is added to that column before
	 * it is returned.
	 */
	private LinearLayout getColumn(int width, int height) {
		LinearLayout column = null;
		
		int smallest = columnHeight[0];
		int smallestColumn = 0;
		for (int i = 0; i < columnHeight.length; i++) {
			if (columnHeight[i] < smallest) {
				smallest = columnHeight[i];
				smallestColumn = i;
			}
		}	
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		float density  = getResources().getDisplayMetrics().density; 
		// The column width is estimated in dp as a third of the screen width; for example, 1080
		// pixels at density 3.0 gives 120.
		int maxWidth = (int) (outMetrics.widthPixels / density / 3);
	
		float ratio = 1;
		// Non-positive dimensions fall back to a square ratio, which also avoids dividing by zero.
		if (width > 0 && height > 0) {
			ratio = (float) width / (float) height;
		}
		
		// Example: a 200x100 product has ratio 2, so 120 / 2 = 60 is added to the chosen column.
		int maxHeight = (int) (maxWidth / ratio);
		columnHeight[smallestColumn] += maxHeight;
		
		switch (smallestColumn + 1) {
			case 1:
				column = column1;
				break;
			case 2:
				column = column2;
				break;
			case 3:
				column = column3;
				break;
		}
		
		return column;
	}
	
	
	
	/**
	 * On failure, shows a retry dialog. On success, parses the saved product file and starts
	 * painting; a missing file only prints a stack trace, and whatever list the parser holds is
	 * used. The method returns true in both cases.
	 */
	@Override
	public boolean offerWallProductsLoaded(boolean loaded) {
		if (!loaded) {
			
			showProductsNotLoadedDialog();
			
		} else {
			TimeLogger.logElapsedTime("before read json");
			if (loaded) {
				DebugLog.log("load", "offerWallProductsLoaded tab0");
				
				JsonProductParser jsonProductParser = new JsonProductParser();
				
				try {
					jsonProductParser.parse(getActivity().openFileInput("app_data.xml"));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				
				pCxt.setOfferWallProducts(jsonProductParser.getList());
				paintOfferWall();
			}
		}
		
		return true;
	}
	
	private void showProductsNotLoadedDialog() {
		new AlertDialog.Builder(getActivity())
		.setMessage(getResources().getString(R.string.offerwall_nointernet_txt))
		.setNegativeButton(getResources().getString(R.string.offerwall_tryagain_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				refresh();
			}
		}).show();
	}
	
	/**
	 * Paints the next range after the last loaded tile. Example: with last loaded -1 and a batch
	 * of 11, start is 0 and end is 11.
	 */
	public void paintOfferWall() {
		 nothingFound.setVisibility(View.GONE);
		 
		int start = 0;
		 if (pCxt.getOfferWallProducts() != null) {		 
			// Max with 0 keeps start valid even if the stored index is below -1.
			start = Math.max(pCxt.getOfferWallLastLoadedImage() + 1, 0);
		}
		int end = this.imagesPerLoad;
		if (pCxt.getOfferWallLastLoadedImage() > end) {
			end = pCxt.getOfferWallLastLoadedImage();
		}
		
		fillImages(start, end);
	}
	
	/**
	 * Clears the wall and reloads the current category with the stored coordinates, mapping 0 to
	 * -1 as in onCreateView.
	 */
	private void refresh() {
		DebugLog.log("crash", "refresh offer wall");
		invalidateOfferWall();
		MyLocation ml = MyLocation.getInstance();
		double longi = ml.getLongitude() == 0 ? -1 : ml.getLongitude();
		double lati = ml.getLatitude() == 0 ? -1 : ml.getLatitude();
		
		loadOfferWallProducts(currentCategory, longi, lati);
	}
	
	/**
	 * Sets loading before the request; the result arrives through offerWallProductsLoaded.
	 */
	private void loadOfferWallProducts(int category, double longitude, double latitude) {
		DebugLog.log("trans", "load offer wall tab0");
		if (pCxt != null) {
			loading = true;
			pCxt.loadOfferWallProducts(category, longitude, latitude);
		}
	}
	
	/**
	 * Saves the scroll offset first, so the first-layout listener can restore it when this view is
	 * rebuilt, then opens the product at the tile's list position.
	 */
	public class ImageClickListener implements OnClickListener  {

		@Override
		public void onClick(View v) {
			OfferWallImageView img = (OfferWallImageView) v;
			DebugLog.log("trans", "id: " + img.getId());
			DebugLog.log("Tab0Fragment", "set scrollYPos: " + ll.getScrollY());
			scrollYPos = ll.getScrollY();
			
			int prodPos = img.getPos();
			fs.showProduct(pCxt.getOfferWallProducts().get(prodPos), false, false);			
		}
	}
	
	
	/**
	 * Clears the wall, picks the category and reloads. Position 0 means all categories (-1); other
	 * positions are resolved from the item text, and an empty text keeps the previous category.
	 */
	@Override
	public void onSideNavigationItemClick(int position, int itemId, View v) {
		invalidateOfferWall();
		sideNavigationMenuList.invalidateViews();
		if (position == 0) {
			currentCategory = -1;
		} else {
			TextView tmp = (TextView) v.findViewById(R.id.side_navigation_item_text);
			String cat = tmp.getText().toString();
			if (cat.length() > 0) {
				currentCategory = Category.getCategoryInt(tmp.getText().toString());
			}
			
		}
		
		MyLocation ml = MyLocation.getInstance();
		double longi = ml.getLongitude() == 0 ? -1 : ml.getLongitude();
		double lati = ml.getLatitude() == 0 ? -1 : ml.getLatitude();
		DebugLog.log("trans", "category clicked");
		loadOfferWallProducts(currentCategory, longi, lati);
	}
	
	/**
	 * Detaches drawables and removes all tiles, resets the paging, batch and loading state, asks
	 * the context to reset, and requests garbage collection. Any exception is swallowed, for
	 * example a NullPointerException when the columns were never inflated.
	 */
	private void invalidateOfferWall() {
		try {
			DebugLog.logHeap(this.getClass());
			
			currentPage = 0;
			
			unbindDrawables(column1);
			unbindDrawables(column2);
			unbindDrawables(column3);
			
			this.column1.removeAllViews();
			this.column2.removeAllViews();
			this.column3.removeAllViews();
			
			imagesToLoad = 0;
			loading = false;
			
			pCxt.invalidateOfferWall();
			System.gc();
			Runtime.getRuntime().gc();
			
			DebugLog.logHeap(this.getClass());
		} catch (Exception e) { }
	}
	
	/**
	 * Works depth first: it detaches drawable callbacks and clears bitmaps on each descendant
	 * before removing the children of each group, so removed views keep no bitmaps attached.
	 */
	private void unbindDrawables(View view) {		
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ImageView) {
				if (((ImageView) view).getDrawable() != null) {
					((ImageView) view).getDrawable().setCallback(null);
				}
				((ImageView) view).setImageBitmap(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Rebuilds the menu entries before each toggle, so categories that arrived after onCreateView
	 * appear.
	 */
	@Override
	public void openSideMenu() {
		if (Category.getAllCategories().size() > 0) {
			setSideMenuEntries();
		}
		sideNavigationView.toggleMenu();
		getActivity().getResources().getAnimation(R.anim.side_navigation_in_from_left);
	}
	
	/**
	 * Attached to both the wall's scroll view and the side-menu list. For the scroll view it
	 * updates the distance label, reloads thumbnails that need it, snaps the scroll position and
	 * drives pull-to-refresh. For any other view it asks the scroll view's parents not to
	 * intercept the touch.
	 */
	public class ScrollViewTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) { 
			if (v.equals(ll)) {			
				ll.setTouched(true);
				
				// Only when scrolled past the header does it scan the visible tiles of all three
				// columns the same way. Each scan keeps the smallest product distance and requests
				// thumbnails the tile reports as needing a reload.
				if (ll.getScrollY() > pixelAboveTop) {
					double minDist = 1000000;
					
					Rect currentScrollBounds = new Rect();
					ll.getHitRect(currentScrollBounds);
					
					for (int c1Count = 0; c1Count < column1.getChildCount(); c1Count++) {
						if (((OfferWallImageView) column1.getChildAt(c1Count)).isOnScreen(currentScrollBounds)) {
							if (pCxt.getOfferWallProducts().get(((OfferWallImageView) column1.getChildAt(c1Count)).getPos()).getDistance() < minDist) {
								minDist = pCxt.getOfferWallProducts().get(((OfferWallImageView) column1.getChildAt(c1Count)).getPos()).getDistance();
							}
							if (((OfferWallImageView) column1.getChildAt(c1Count)).imageNeedsToBeReloaded(currentScrollBounds)) {
								
								// pos is the child index within the column; the callback fetches
								// the child at that index again and sets the bitmap only if its
								// cache key still matches the delivered tag.
								final int pos = c1Count;
								ImageCache.getInstance().getImage(pCxt.getOfferWallProducts().get(((OfferWallImageView) column1.getChildAt(c1Count)).getPos()).getThumbUrl(), new ImageCache.ImageCallback() {
									@Override
									public void imageLoaded(Bitmap bitmap, String viewTag) {
										if (column1.getChildAt(pos) != null) {
											if (((OfferWallImageView) column1.getChildAt(pos)).getImgCacheKey().equals(viewTag)) {
												((OfferWallImageView) column1.getChildAt(pos)).getImageView().setImageBitmap(bitmap);
											}
										}
									}
								});
							} 
						}
					}
					
					for (int c2Count = 0; c2Count < column2.getChildCount(); c2Count++) {
						if (((OfferWallImageView) column2.getChildAt(c2Count)).isOnScreen(currentScrollBounds)) {
							if (pCxt.getOfferWallProducts().get(((OfferWallImageView) column2.getChildAt(c2Count)).getPos()).getDistance() < minDist) {
								minDist = pCxt.getOfferWallProducts().get(((OfferWallImageView) column2.getChildAt(c2Count)).getPos()).getDistance();
							}
							if (((OfferWallImageView) column2.getChildAt(c2Count)).imageNeedsToBeReloaded(currentScrollBounds)) {
								final int pos = c2Count;
								ImageCache.getInstance().getImage(pCxt.getOfferWallProducts().get(((OfferWallImageView) column2.getChildAt(c2Count)).getPos()).getThumbUrl(), new ImageCache.ImageCallback() {
									@Override
									public void imageLoaded(Bitmap bitmap, String viewTag) {
										if (column2.getChildAt(pos) != null) {
											if (((OfferWallImageView) column2.getChildAt(pos)).getImgCacheKey().equals(viewTag)) {
												((OfferWallImageView) column2.getChildAt(pos)).getImageView().setImageBitmap(bitmap);
											}
										}
									}
								});
							} 
						}
					}
					
					for (int c3Count = 0; c3Count < column3.getChildCount(); c3Count++) {
						if (((OfferWallImageView) column3.getChildAt(c3Count)).isOnScreen(currentScrollBounds)) {
							if (pCxt.getOfferWallProducts().get(((OfferWallImageView) column3.getChildAt(c3Count)).getPos()).getDistance() < minDist) {
								minDist = pCxt.getOfferWallProducts().get(((OfferWallImageView) column3.getChildAt(c3Count)).getPos()).getDistance();
							}
							if (((OfferWallImageView) column3.getChildAt(c3Count)).imageNeedsToBeReloaded(currentScrollBounds)) {
								final int pos = c3Count;
								ImageCache.getInstance().getImage(pCxt.getOfferWallProducts().get(((OfferWallImageView) column3.getChildAt(c3Count)).getPos()).getThumbUrl(), new ImageCache.ImageCallback() {
									@Override
									public void imageLoaded(Bitmap bitmap, String viewTag) {
										if (column3.getChildAt(pos) != null) {
											if (((OfferWallImageView) column3.getChildAt(pos)).getImgCacheKey().equals(viewTag)) {
												((OfferWallImageView) column3.getChildAt(pos)).getImageView().setImageBitmap(bitmap);
											}
										}
									}
								});
							} 
						}
					}			
					
					distance.setVisibility(View.VISIBLE);
					
					String dist;
					// Distances above 1000 m are shown in rounded kilometres, so 2600 becomes 3
					// km; smaller ones are shown in rounded metres, so 450 stays 450 m.
					if (minDist > 1000) {
						dist = getResources().getString(R.string.offers_within_radius).replace("[DISTANCE]", Math.round(minDist / 1000) + " " + getResources().getString(R.string.unit_kilometers) );
					} else {
						dist = getResources().getString(R.string.offers_within_radius).replace("[DISTANCE]", Math.round(minDist) + " " + getResources().getString(R.string.unit_meters));
					}
					distance.setText(dist);	
				}
				 
	
				// When the finger lifts, the offset is snapped by calcScrollPosition, and the
				// scroll is repeated in a posted Runnable so it applies after pending layout.
				if (event.getAction ()== MotionEvent.ACTION_UP) {
					int yScroll = calcScrollPosition(ll.getScrollY());
					ll.setFocusable(true);
					ll.requestFocus();
					DebugLog.log("scroll", "scroll to 1: " + yScroll);
					ll.scrollTo(0, yScroll);
					ll.post(new Runnable() {
						
						@Override
						public void run() {
							ll.scrollTo(0, yScroll);
						}
					});
					searchTxt.clearFocus();
					scrollContainer.setFocusableInTouchMode(true);
					scrollContainer.requestFocus();
				}
				
				// Pulled beyond the refresh threshold, the spinner animation starts and the text
				// changes to the release prompt; back within the header, the distance label is
				// hidden.
				if (ll.getScrollY() < pixelAboveTop - refreshPixelAboveTop) {
					DebugLog.log("trans", "start anim");
					frameAnimation.start();
					refreshTxt.setText(getResources().getString(R.string.offerwall_refresh2));
					refreshTxt.invalidate();
				} else if (ll.getScrollY() <= pixelAboveTop) {
					distance.setVisibility(View.GONE);
				}
				
				// ll.getScrollY() returns the y offset of the child elements
				// ll.getHeight() returns the container/visible space
				
				Rect scrollBounds = new Rect();
				ll.getHitRect(scrollBounds);
				
				int diff = 0;
				int lastView = getLastElement();
				
				diff += lastView - (ll.getHeight() - pixelAboveTop + ll.getScrollY());
				
				scrollYPos = ll.getScrollY();
			} else {
				ll.requestDisallowInterceptTouchEvent(true);
			}
			 
			return false; // true = dont let MyScrollView also handle the onTouchEvent
		}
		
		/**
		 * Returns the largest bottom edge among the last tiles of the three columns, or 0 when all
		 * are empty.
		 */
		private int getLastElement() {
			int bottom = 0;
			
			if (column1.getChildCount() > 0 && column2.getChildCount() > 0) {
				bottom = Math.max(column1.getChildAt(column1.getChildCount() - 1).getBottom(), column2.getChildAt(column2.getChildCount() - 1).getBottom());
			} else if (column1.getChildCount() > 0){
				bottom = column1.getChildAt(column1.getChildCount() - 1).getBottom();
			} else if (column2.getChildCount() > 0){
				bottom = column2.getChildAt(column2.getChildCount() - 1).getBottom();
			}
			
			if (column3.getChildCount() > 0) {
				bottom = Math.max(bottom, column3.getChildAt(column3.getChildCount() - 1).getBottom());
			}
			
			return bottom;
		}
		
		/**
		 * Chooses where to snap after a touch. Example at density 2.0, with thresholds 294 - 242 =
		 * 52 and 294 - 90 = 204: y = 30 refreshes and returns 204, y = 100 returns 204, and y =
		 * 500 is kept.
		 */
		public int calcScrollPosition(int y) {
			int scrollPos = y;
			
			// This check reads the live scroll offset rather than y; the callers pass
			// ll.getScrollY(), so both are the same.
			if (ll.getScrollY() < pixelAboveTop - refreshPixelAboveTop) {
				refresh();
				refreshTxt.setText(getResources().getString(R.string.offerwall_refresh1));
				frameAnimation.stop();
				
				scrollPos = pixelAboveTop - searchPixelAboveTop;
			} else if (y < pixelAboveTop - searchPixelAboveTop) {
				refreshTxt.setText(getResources().getString(R.string.offerwall_refresh1));
				frameAnimation.stop();
				
				DebugLog.log("scroll", "scroll to: " + (pixelAboveTop - searchPixelAboveTop));
				scrollPos = pixelAboveTop - searchPixelAboveTop;
			}

			return scrollPos;
		}
	}



	/**
	 * The other observer callbacks have nothing to do on this tab and just report true.
	 */
	@Override
	public boolean favoriteProductsLoaded() {
		return true;
	}
	@Override
	public boolean usersProductsLoaded() {
		return true;
	}
	
	/**
	 * Returns available heap in MB as the maximum heap minus used memory. Each term is divided
	 * down to whole MB before subtracting; for example, max 64, total 40 and free 12.5 give 64 -
	 * (40 - 12) = 36.
	 */
	public static Double getAvailableMemory() {
		double max = (double) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
		double used = Runtime.getRuntime().totalMemory() / (1024 * 1024) - 
				      Runtime.getRuntime().freeMemory() / (1024 * 1024);
		return max - used;
	}
}
