/*
 * Shows one product's details (title, cleaned description, price, date, seller, category, distance
 * and a main image) and lets the user swipe through the product's extra images. A row of pager
 * dots marks the current image. A side navigation menu offers favorites, contact, offer, map,
 * share and report actions. The three-argument constructor stores the product and flags in the
 * arguments, onCreate reads them back, and onCreateView builds the views before setData fills
 * them. The field currentImage ties the shown image to the highlighted dot, and network results
 * come back through UniversalCallbackImpl, which shows toasts and may pop the back stack.
 */
package at.evterel.baudeal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import at.evterel.baudeal.actionbarswitcher.MyProductActionBar;
import at.evterel.baudeal.actionbarswitcher.OfferWallActionBar;
import at.evterel.baudeal.actionbarswitcher.ProductActionBar;
import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.models.Category;
import at.evterel.baudeal.models.ContactMsg;
import at.evterel.baudeal.models.Product;
import at.evterel.baudeal.share.ShareHelper;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.FontManager;
import at.evterel.baudeal.util.ImageCache;
import at.evterel.baudeal.util.ScreenSizeHelper;
import at.evterel.baudeal.util.TouchMovementHandler;
import at.evterel.baudeal.util.UniversalCallback;

import com.devspark.sidenavigation.lib.ISideMenuOpenable;
import com.devspark.sidenavigation.lib.ISideNavigationCallback;
import com.devspark.sidenavigation.lib.SideNavigationView;

import java.text.NumberFormat;

/**
 * The lint check is suppressed because the product and flags come through the constructor. It
 * also keeps them in the fragment arguments, from which a recreated fragment reads them.
 */
@SuppressLint("ValidFragment")
public class ProductDetailFragment extends Fragment implements ISideNavigationCallback, ISideMenuOpenable {

	/**
	 * The product on display, reassigned from the arguments in onCreate so that a recreated
	 * fragment still has it.
	 */
	private Product prod = null;
	private ImageView imgView;
	private TextView titleTV, descrTV, priceTV, descrHlTV, createdHlTV, authorHlTV, categoryHlTV, categoryTV,
			distanceTV, distanceHlTV, authorTV, createdTV;
	private ScrollView scroll;
	private RelativeLayout view;
	private Typeface font, fontBold;
	private LinearLayout pagerContainer;
	private ProductContextI pCxt;
	private FragmentSwitcher fs;
	private TouchMovementHandler touch;
	private UniversalCallback callback;
	private ProgressDialog pd;
	/**
	 * jumpBackAfterCallback is set only before a favorite is removed, so that the next success
	 * message pops this fragment. myproduct picks the action bar in onResume, and together with
	 * favorite decides whether onDestroy restores the tabs.
	 */
	private boolean jumpBackAfterCallback = false, myproduct, favorite;
	private ContactDialog dialog = null;
	/**
	 * 0 means the main image from getImgUrl, and a value k from 1 to n means getMoreImgUrls index
	 * k-1. It is also the index of the highlighted child in pagerContainer.
	 */
	private int currentImage = 0;
	private Bitmap currentBM;
	private SideNavigationView sideNavigationView;
	/**
	 * Starts at 1 and is raised on every toggle; only odd counts set RIGHT mode first. For
	 * example, the first call sees 1, sets RIGHT, toggles and leaves 2, and the second call
	 * toggles without setting the mode.
	 */
	int sideMenuToggleCount = 1;
	private Listener listener;

	/**
	 * The platform uses this constructor when it recreates the fragment; the restored arguments
	 * then supply the product and flags.
	 */
	public ProductDetailFragment() {
		touch = new TouchMovementHandler();
		callback = new UniversalCallbackImpl();
	}

	public ProductDetailFragment(Product prod, boolean myproduct, boolean fav) {
		this();
		this.prod = prod;
		this.myproduct = myproduct;
		this.favorite = fav;
		Bundle args = new Bundle();
		args.putSerializable("prod", prod);
		args.putBoolean("myproduct", myproduct);
		args.putBoolean("fav", fav);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// Needs arguments holding "prod", "myproduct" and "fav", as set by the three-argument
		// constructor or restored by the framework; these values replace the constructor fields.
		prod = (Product) getArguments().getSerializable("prod");
		myproduct = getArguments().getBoolean("myproduct");
		favorite = getArguments().getBoolean("fav");
		
		DebugLog.log("heap", "detail on create");
		DebugLog.logHeap(this.getClass());

		// Both fonts are loaded here, once per fragment, and onCreateView applies them to every
		// text view, so onCreate must run first.
		font = FontManager.getInstance(getActivity().getAssets()).getFont("fonts/Cabin-Regular.ttf");
		fontBold = FontManager.getInstance(getActivity().getAssets()).getFont("fonts/Cabin-Bold.ttf");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((AngebotActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		DebugLog.log("heap", "--------product detail--------");
		DebugLog.logHeap(this.getClass());
		// One listener serves both the scroll view and the image, but only touches on the scroll
		// view change the image.
		listener = new Listener();
		pCxt = ((AngebotActivity) getActivity()).getProductContext();
		fs = (FragmentSwitcher) getActivity();
		// Find the layout
		view = (RelativeLayout) inflater.inflate(R.layout.product_detail, container, false);

		scroll = (ScrollView) view.findViewById(R.id.scrollCont);
		scroll.setOnTouchListener(listener);
		titleTV = (TextView) view.findViewById(R.id.title);
		titleTV.setTypeface(fontBold);

		descrHlTV = (TextView) view.findViewById(R.id.detailHeadline);
		descrHlTV.setTypeface(fontBold);
		descrTV = (TextView) view.findViewById(R.id.detail);
		descrTV.setTypeface(font);

		createdHlTV = (TextView) view.findViewById(R.id.dateHeadline);
		createdHlTV.setTypeface(fontBold);
		createdTV = (TextView) view.findViewById(R.id.date);
		createdTV.setTypeface(font);

		authorHlTV = (TextView) view.findViewById(R.id.sellerHeadline);
		authorHlTV.setTypeface(fontBold);
		authorTV = (TextView) view.findViewById(R.id.seller);
		authorTV.setTypeface(font);

		categoryHlTV = (TextView) view.findViewById(R.id.categoryHeadline);
		categoryHlTV.setTypeface(fontBold);
		categoryTV = (TextView) view.findViewById(R.id.category);
		categoryTV.setTypeface(font);

		distanceHlTV = (TextView) view.findViewById(R.id.distanceHeadline);
		distanceHlTV.setTypeface(fontBold);
		distanceTV = (TextView) view.findViewById(R.id.distance);
		distanceTV.setTypeface(font);

		priceTV = (TextView) view.findViewById(R.id.price);
		priceTV.setTypeface(fontBold);

		DebugLog.log("heap", "--------product before imgview--------");
		DebugLog.logHeap(this.getClass());
		imgView = (ImageView) view.findViewById(R.id.logo);
		imgView.setOnTouchListener(listener);

		// This container is registered with the side menu below so that it moves when the menu
		// opens.
		ViewGroup sideMenuContainer = (RelativeLayout) view.findViewById(R.id.sideMenuContainer);

		sideNavigationView = (SideNavigationView) view.findViewById(R.id.side_navigation_view_prod);

		// The menu variant depends on whether the activity is showing favorites; clicks are later
		// handled by position, not by item id.
		if (fs.isInFavorites())
			sideNavigationView.setMenuItems(R.menu.side_navigation_menu_prod_fav);
		else
			sideNavigationView.setMenuItems(R.menu.side_navigation_menu_prod);

		DebugLog.log("heap", "--------product before pagercontainer--------");
		DebugLog.logHeap(this.getClass());
		// The first dot stands for the main image and starts highlighted, then one grey dot is
		// added per extra image. That makes n+1 children, and child index k matches currentImage
		// value k.
		pagerContainer = (LinearLayout) view.findViewById(R.id.pagerContainer);
		ImageView iv = new ImageView(getActivity().getApplicationContext());
		iv.setBackgroundResource(R.drawable.pager);
		LinearLayout.LayoutParams paramsP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsP.setMargins(2, 4, 2, 4);

		// The dot size is 7 dp converted to pixels and truncated by the int cast; for example, a
		// density of 2.0 gives 14 px.
		int dipValue = 7;
		Resources r = getResources();
		int pix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
		paramsP.height = pix;
		paramsP.width = pix;
		iv.setLayoutParams(paramsP);

		pagerContainer.addView(iv);

		int images = prod.getMoreImgUrls().size();
		for (int i = 0; i < images; i++) {
			ImageView tmp = new ImageView(getActivity().getApplicationContext());
			tmp.setBackgroundResource(R.drawable.pager_g);
			// Every extra dot reuses the same paramsP instance, so all dots share size and
			// margins.
			tmp.setLayoutParams(paramsP);
			pagerContainer.addView(tmp);
		}

		DebugLog.log("heap", "--------product before sidenavigation--------");
		DebugLog.logHeap(this.getClass());
		// The view's own height is set here, but setSideMenuEntries later replaces it with the
		// screen height minus the action bar height.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sideNavigationView.getLayoutParams();

		params.height = sideNavigationView.getHeightInDip(getActivity());

		sideNavigationView.setLayoutParams(params);
		sideNavigationView.setLayoutParams(params);

		sideNavigationView.setMenuClickCallback(this);
		sideNavigationView.registerMovingView(sideMenuContainer);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		// The menu may open across the full screen width in pixels.
		sideNavigationView.setOpenWidth(outMetrics.widthPixels);

		DebugLog.log("heap", "--------product before setdata--------");
		DebugLog.logHeap(this.getClass());
		// setData relies on the views found above, so it must come after them.
		setData();

		setSideMenuEntries();

		return view;
	}

	

	@Override
	public void onResume() {
		super.onResume();
		DebugLog.log("heap", "--------product detail onresume--------");
		DebugLog.logHeap(this.getClass());
		// The action bar is chosen again on every resume, since onDestroy of this or another
		// screen may have swapped it.
		if (myproduct)
			fs.adjustActionBar(new MyProductActionBar());
		else
			fs.adjustActionBar(new ProductActionBar());

		DebugLog.log("heap", "--------product detail onresume--------");
		DebugLog.logHeap(this.getClass());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The shared callback is dropped, then drawables are detached from the whole view tree
		// before the action bar is restored.
		callback = null;
		unbindDrawables(view);
		System.gc();
		DebugLog.log("heap", "--------product detail ondestroy--------");
		DebugLog.logHeap(this.getClass());
		fs.adjustActionBar(new OfferWallActionBar());
		// Tabs come back only when the product was opened neither from the user's own products nor
		// from favorites.
		if (!myproduct && !favorite)
			fs.restoreTabs();
	}

	/**
	 * Walks the tree depth first, clearing drawable callbacks and image bitmaps, then removes
	 * children after they are processed. An exception stops the walk at the current level only,
	 * because each child call has its own catch.
	 */
	private void unbindDrawables(View view) {
		try {
			if (view.getBackground() != null)
				view.getBackground().setCallback(null);

			if (view instanceof ImageView) {
				if (((ImageView) view).getDrawable() != null)
					((ImageView) view).getDrawable().setCallback(null);
				((ImageView) view).setImageBitmap(null);
			}

			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (Exception e) {
		}
	}

	private void setSideMenuEntries() {
		DebugLog.log("crash", "set product detail side menu eitries");
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sideNavigationView.getLayoutParams();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// The height stays 0 when the theme does not resolve actionBarSize.
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			DebugLog.log("crash", "actionbarheight: " + actionBarHeight);
		}
		// A fixed height is used when ScreenSizeHelper has recorded none. Otherwise, for example,
		// 1280 minus an action bar of 112 gives a menu height of 1168.
		if(ScreenSizeHelper.screenHeight == 0)
			ScreenSizeHelper.screenHeight = 762;
		params.height = ScreenSizeHelper.screenHeight - actionBarHeight;
		sideNavigationView.setLayoutParams(params);
	}

	private void setData() {
		titleTV.setText(prod.getName());
		// The HTML is turned into plain text, trimmed, and split on CRLF, CR or LF. Blank lines
		// are dropped and the kept lines are trimmed and joined, each with a newline. For
		// converted lines "A", "" and " B" the result is "A\nB\n".
		String[] lines = Html.fromHtml(prod.getDescription()).toString().trim().split("\r\n|\r|\n");
		String description = "";
		for (String line : lines) {
			if (line.trim().length() > 0) {
				description += line.trim();
				description += "\n";
			}
		}
		DebugLog.log("crash2", "number of lines: " + lines.length);
		DebugLog.log("crash2", Html.fromHtml(prod.getDescription()).toString());
		descrTV.setText(description);

		// getInstance uses the device's default locale, so the separators follow it; for example,
		// 12.5 shows as "€ 12.50" in English and "€ 12,50" in German.
		NumberFormat nf = NumberFormat.getInstance();

		// Only an exact 0.0f price shows the free string.
		if (prod.getPrice() == 0.0f)
			priceTV.setText(getActivity().getResources().getString(R.string.free));
		else {
			nf.setMaximumFractionDigits(2);
			nf.setMinimumFractionDigits(2);
			priceTV.setText("€ " + nf.format(prod.getPrice()));
		}

		if (prod.getCreated() != null)
			createdTV.setText(prod.getCreated());
		if (prod.getAuthor() != null)
			authorTV.setText(prod.getAuthor());
		categoryTV.setText(Category.getCategoryString(prod.getCategory()));
		// The distance is divided by 1000 and rounded half up: 2499 shows "2km" and 2500 shows
		// "3km". A null distance leaves the text view unchanged.
		if (prod.getDistance() != null)
			distanceTV.setText((Math.round(prod.getDistance() / 1000.0)) + "km");
		// The URL tag lets the callback check that the view still expects this image.
		imgView.setTag(prod.getImgUrl());
		ImageCache.getInstance().getImage(prod.getImgUrl(), new ImageCache.ImageCallback() {

			@Override
			public void imageLoaded(Bitmap bitmap, String viewTag) {
				// The callback can arrive after the fragment has left, so the image is applied
				// only while the fragment is visible and attached and the tag still matches.
				if (isVisible() && !isDetached()) {
					if (imgView.getTag().equals(viewTag)) {
						DisplayMetrics metrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						if (metrics != null && bitmap != null) {
							// The image is scaled to the screen width and its height set to match.
							// For example, a 1080 px wide screen and a 540x400 bitmap give a scale
							// of 2.0 and a height of 800.
							float scale = (float) metrics.widthPixels / bitmap.getWidth();
							imgView.getLayoutParams().height = Math.round(bitmap.getHeight() * scale);
							imgView.setImageBitmap(bitmap);
						}
					}
				}
			}

		});
	}

	private void runAnimations(Animation a) {
		// Resetting and clearing first makes a repeated swipe restart the animation instead of
		// continuing the old one.
		a.reset();

		imgView.clearAnimation();

		imgView.startAnimation(a);
	}

	/**
	 * Direction 1 slides in from the left and is used for the previous image; any other value
	 * slides in from the right.
	 */
	public void changeImgWithAnimation(Bitmap img, int direction) {
		// An image that arrives after the fragment has left its activity is dropped.
		if (!isAdded())
			return;
		imgView.invalidate();
		imgView.setImageBitmap(img);
		if (direction == 1)
			runAnimations(AnimationUtils.loadAnimation(getActivity(), R.anim.trans_in_fromleft));
		else
			runAnimations(AnimationUtils.loadAnimation(getActivity(), R.anim.trans_in_fromright));
		// A failing recycle is ignored and the field is cleared either way.
		try {
			currentBM.recycle();
		} catch (Exception e) {
		}
		System.gc();
		currentBM = null;
	}

	public void getNextImage() {
		// Does nothing when the product has no extra images. With n=2 the steps go 0→1 (more[0]),
		// 1→2 (more[1]) and 2→0 (main image). The dot changes at once, before the image has
		// loaded.
		if (prod.getMoreImgUrls().size() > 0) {
			if (currentImage == prod.getMoreImgUrls().size()) {
				// wrap around
				pagerContainer.getChildAt(currentImage).setBackgroundResource(R.drawable.pager_g);
				currentImage = 0;

				ImageCache.getInstance().getImage(prod.getImgUrl(), new ImageCache.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap bitmap, String viewTag) {
						changeImgWithAnimation(bitmap, 2);
					}

				});
				pagerContainer.getChildAt(currentImage).setBackgroundResource(R.drawable.pager);

			} else {
				pagerContainer.getChildAt(currentImage).setBackgroundResource(R.drawable.pager_g);
				currentImage++;

				String path = prod.getMoreImgUrls().get(currentImage - 1);
				readImage(path, 2);
				pagerContainer.getChildAt(currentImage).setBackgroundResource(R.drawable.pager);
			}
		}
	}

	public void getPrevImage() {
		// With n=2 the steps go 0→2 (more[1]), 2→1 (more[0]) and 1→0 (main image), always sliding
		// in from the left.
		if (prod.getMoreImgUrls().size() > 0) {
			if (currentImage == 0) {
				// wrap around
				DebugLog.log("trans", "wrap around");
				pagerContainer.getChildAt(currentImage).setBackgroundResource(R.drawable.pager_g);
				currentImage = prod.getMoreImgUrls().size();

				// After the wrap, currentImage is n, so index n-1 is the last extra image.
				String path = prod.getMoreImgUrls().get(currentImage - 1);
				readImage(path, 1);
				pagerContainer.getChildAt(currentImage).setBackgroundResource(R.drawable.pager);
			} else if (currentImage == 1) {
				pagerContainer.getChildAt(currentImage).setBackgroundResource(R.drawable.pager_g);
				currentImage = 0;

				ImageCache.getInstance().getImage(prod.getImgUrl(), new ImageCache.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap bitmap, String viewTag) {
						changeImgWithAnimation(bitmap, 1);
					}

				});
				pagerContainer.getChildAt(currentImage).setBackgroundResource(R.drawable.pager);

			} else {
				DebugLog.log("trans", "prev");
				pagerContainer.getChildAt(currentImage).setBackgroundResource(R.drawable.pager_g);
				currentImage--;
				String path = prod.getMoreImgUrls().get(currentImage - 1);
				readImage(path, 1);
				pagerContainer.getChildAt(currentImage).setBackgroundResource(R.drawable.pager);
			}
		}
	}

	/**
	 * The image comes from ImageCache through a callback, and changeImgWithAnimation drops it if
	 * the fragment is no longer added.
	 */
	private void readImage(String pathFrom, final int direction) {
		ImageCache.getInstance().getImage(pathFrom, new ImageCache.ImageCallback() {

			@Override
			public void imageLoaded(Bitmap bitmap, String viewTag) {
				changeImgWithAnimation(bitmap, direction);
			}
		});

	}

	@Override
	public void openSideMenu() {
		expandSideMenu(fs.isInFavorites());
	}

	/**
	 * isFav is only logged; the menu state depends on sideMenuToggleCount alone.
	 */
	private void expandSideMenu(boolean isFav) {
		DebugLog.log("trans", "expand side menu " + isFav);
		if (sideMenuToggleCount % 2 != 0)
			sideNavigationView.setMode(SideNavigationView.Mode.RIGHT);
		sideNavigationView.toggleMenu();
		sideMenuToggleCount++;
	}

	private void askForLogin() {
		// The dialog is posted to the UI thread because the login checks call this from a
		// background thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				new AlertDialog.Builder(getActivity())
						.setTitle(getResources().getString(R.string.login_required))
						.setMessage(getResources().getString(R.string.login_required_to_use_this_function))
						.setPositiveButton(getResources().getString(R.string.login),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										fs.showLoginScreen();
									}
								})
						.setNegativeButton(getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										/* User clicked Cancel */
									}
								}).show();
			}
		});
	}

	@Override
	public void onSideNavigationItemClick(int position, int itemId, View v) {

		// Menu positions: 0 toggles the favorite, 1 contacts the seller, 2 sends an offer, 3 shows
		// the map, 4 shares and 5 reports abuse.
		switch (position) {

		case 0:

			// The login check runs on a new thread behind a progress dialog, which is dismissed in
			// both branches before the code goes on.
			pd = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.check_login_status));
			new Thread() {
				@Override
				public void run() {
					if (!ApiAdapter.currentUser()) {
						pd.dismiss();
						askForLogin();
					} else {
						pd.dismiss();
						DebugLog.log("trans", "add to fav: " + prod.toString());
						if (prod != null) {
							if (fs.isInFavorites()) {
								// The flag is set before the removal request so that its success
								// message pops this fragment off the back stack.
								jumpBackAfterCallback = true;
								pCxt.removeFromFavorites(prod, callback);
							} else {
								pCxt.addToFavorites(prod, callback);
							}
						}
					}
				}
			}.start();

			break;
		case 1:
			sendMsg(getResources().getString(R.string.contact_title));
			break;
		case 2:
			sendMsg(getResources().getString(R.string.contact_sendoffer));
			break;
		case 3:
			if (prod.getLatitude() == null || prod.getLongitude() == null) // product has no coordinates stored
			{
				try {
					Toast t = Toast.makeText(getActivity(),
							getActivity().getResources().getString(R.string.map_failed), Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// The address is built from zip and city; showMap takes the longitude before the
				// latitude.
				String address = prod.getZip() + " " + prod.getCity();
				fs.showMap(prod.getName(), address, prod.getLongitude(), prod.getLatitude());
			}
			break;
		case 4:
			// The share text is the share prefix string followed by the product name, together
			// with the image URL, product URL and raw description.
			ShareHelper sh = new ShareHelper(getActivity(), "",
					getResources().getString(R.string.strSharePrefix) + prod.getName(), "BauDeal", prod.getImgUrl(),
					prod.getProductUrl(), prod.getDescription());
			sh.share(getActivity());
			break;
		case 5:
			pd = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.check_login_status));
			new Thread() {
				@Override
				public void run() {
					if (!ApiAdapter.currentUser()) {
						pd.dismiss();
						askForLogin();
					} else {
						pd.dismiss();
						if (prod != null)
							pCxt.reportAbuse(prod, callback);
					}
				}
			}.start();
			break;
		default:
			break;
		}
	}

	private void sendMsg(String title) {
		// The dialog is kept in a field so that ContactClickListener can read its data and dismiss
		// it.
		dialog = new ContactDialog(getActivity(), R.style.AppTheme, new ContactClickListener(), prod.getName());
		dialog.setTitle(title);
		dialog.show();
	}

	private void callbackSucceeded() {
		// The flag is cleared before popping so that only one success message pops the fragment.
		if (jumpBackAfterCallback) {
			jumpBackAfterCallback = false;
			getFragmentManager().popBackStackImmediate();
		}
	}

	public Product getProduct() {
		return prod;
	}

	public class Listener implements View.OnClickListener, View.OnTouchListener {

		@Override
		public void onClick(View v) {
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// touch.touch decides whether the event counts as a gesture. On the scroll view,
			// direction 1 shows the previous image and direction 2 the next; other directions only
			// return the result.
			boolean touched = touch.touch(event);
			if (v.equals(scroll) && touched) {
				DebugLog.log("trans", "touched scroll");
				int dir = touch.getDirection();
				if (dir == 1) {
					getPrevImage();
					touched = true;
				} else if (dir == 2) {
					getNextImage();
					touched = true;
				}
			}
			return touched;
		}
	}

	public class ContactClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The message gets the product id before it is sent in the background. The dialog is
			// closed and its field cleared right away, without waiting for the send.
			ContactMsg msg = dialog.getData();
			msg.setId(prod.getId());
			new SendMsgTask(msg).execute();

			dialog.dismiss();
			dialog = null;
		}
	}

	public class IsFavListener implements IsFavListenerI {
		@Override
		public void informIfFav(final boolean isFav) {
			// Forwards to expandSideMenu, where the flag is only logged.
			expandSideMenu(isFav);
		}
	}

	public class SendMsgTask extends AsyncTask<View, Void, Void> {
		private ContactMsg msg;

		public SendMsgTask(ContactMsg msg) {
			this.msg = msg;
		}

		@Override
		protected Void doInBackground(View... views) {
			// A new callback instance reports the result here, not the shared field, which
			// onDestroy sets to null.
			ApiAdapter.sendMsg(new UniversalCallbackImpl(), msg);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
		}
	}

	public class UniversalCallbackImpl implements UniversalCallback {

		@Override
		public void success(final String msg) {
			try {
				// An empty message shows nothing and skips callbackSucceeded. Exceptions, such as
				// a null activity after detach or a null message, are caught and printed.
				if (msg.length() > 0) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast t = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
							callbackSucceeded();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void failed(final String msg) {
			try {
				// A failure only shows its message; jumpBackAfterCallback stays as it was, so a
				// later success still pops.
				if (msg.length() > 0) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast t = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
