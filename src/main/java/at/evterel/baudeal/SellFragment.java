/*
 * Fragment holding a form for a sale offer: photos, text fields, category, country and region
 * spinners, and an address, all sent through ApiAdapter. Photos come from the gallery or the
 * camera through onActivityResult. They are downscaled by readImage, rotated from EXIF where
 * needed, and stored as file paths in the shared UploadProductWrapper upload. One image is shown
 * at a time; swipes move currentImage, and a row of pager dots mirrors that index. The address is
 * filled from the device position through the platform Geocoder, with a web lookup in
 * LocationFromWeb as fallback. saveOffer copies the form into upload on pause and before sending,
 * onResume restores it through fillFields, and sendOffer runs UploadProduct in the background.
 */
package at.evterel.baudeal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.evterel.baudeal.actionbarswitcher.EmptyActionBar;
import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.location.MyLocation;
import at.evterel.baudeal.models.Category;
import at.evterel.baudeal.models.Country;
import at.evterel.baudeal.models.Product;
import at.evterel.baudeal.models.Response;
import at.evterel.baudeal.models.UploadProductWrapper;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.FontManager;
import at.evterel.baudeal.util.HeapHelper;
import at.evterel.baudeal.util.TouchMovementHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SellFragment extends Fragment {
	/**
	 * Background reverse lookup of a coordinate through ApiAdapter, used by fillAddress when the
	 * platform Geocoder throws; a non-null result is written into the form by
	 * setFieldsFromWebAddress, and a null one changes nothing.
	 */
	public class LocationFromWeb extends
			AsyncTask<Void, Void, at.evterel.baudeal.models.Address> {

		private double lati, longi;

		public LocationFromWeb(double lati, double longi) {
			this.lati = lati;
			this.longi = longi;
		}

		@Override
		public at.evterel.baudeal.models.Address doInBackground(Void... params) {
			// Runs on the AsyncTask worker thread, so the lookup does not block the form.
			return ApiAdapter.getLatLongAddress(lati, longi);
		}

		@Override
		public void onPostExecute(final at.evterel.baudeal.models.Address a) {
			if (a != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setFieldsFromWebAddress(a);
					}
				});
			}
		}
	}

	/**
	 * Sends the wrapper on a worker thread while a progress dialog covers the form, then reports
	 * the server message in a centered toast.
	 */
	private class UploadProduct extends AsyncTask<Void, Void, Response> {

		private ProgressDialog progDialog;
		private UploadProductWrapper upload;

		public UploadProduct(UploadProductWrapper upload) {
			this.upload = upload;
		}

		@Override
		public void onPreExecute() {
			// Shown before doInBackground starts and made non-cancelable, so the user cannot edit
			// or send again while the upload runs.
			progDialog = ProgressDialog.show(getActivity(), "",
					getResources().getString(R.string.sell_uploaddialog_title),
					true);
			progDialog.setCancelable(false);
		}

		@Override
		public Response doInBackground(Void... params) {
			// Any exception from the upload leaves r null, which onPostExecute reports as a
			// generic creation error.
			Response r = null;
			try {
				r = ApiAdapter.uploadProduct(upload);
			} catch (Exception e) {

			}
			return r;
		}

		@Override
		public void onPostExecute(Response v) {
			// Exceptions in this UI update are swallowed, so a failure here never leaves the task.
			try {
				progDialog.dismiss();
				progDialog = null;

				if (v == null) {
					Toast t = Toast.makeText(getActivity(),
							"Beim Anlegen ist ein Fehler aufgetreten",
							Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					return;
				}

				// Only response code 100006 clears both the product and the location parts of the
				// form; any other code shows its message and keeps the input for another try.
				if (v.getCode().equals("100006")) {
					Toast t = Toast.makeText(getActivity(), v.getMsg(),
							Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					clearForm();
					clearLocationForm();
				} else {
					Toast t = Toast.makeText(getActivity(), v.getMsg(),
							Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}

			} catch (Exception e) {

			}
		}

	}

	/**
	 * One instance serves the buttons, the icons next to the spinners and the photo view, choosing
	 * the action by which view was clicked; its touch handler turns swipes into image changes.
	 */
	public class Listener implements View.OnClickListener, View.OnTouchListener {

		@Override
		public void onClick(View v) {
			if (v instanceof Button) {
				if (v.equals(sendBtn)) {
					// Relaxes the thread policy to permit everything on this thread before the
					// login check and the save that follow.
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
							.permitAll().build();
					StrictMode.setThreadPolicy(policy);
					// With a user, the offer is checked and then either uploaded or rejected with
					// a dialog; without one, the form is still saved into upload so onResume can
					// restore it after the login screen.
					if (ApiAdapter.currentUser()) {
						boolean ok = saveOffer();
						sendOffer(ok);
					} else {
						saveOffer();
						DebugLog.log("heap", "before login");
						fs.showLoginScreen();
					}
				} else if (v.equals(clearBtn)) {
					clearForm();
					clearLocationForm();
				} else if (v.equals(locationBtn)) {
					getLocation();
				}
			} else if (v instanceof ImageView) {
				// The icons beside the spinners only open the spinner they belong to.
				if (v.equals(categoryClick)) {
					category.performClick();
				} else if (v.equals(countryClick)) {
					country.performClick();
				} else if (v.equals(regionClick)) {
					region.performClick();
				} else {

					// Any other ImageView is the photo view. The menu depends on the image count:
					// with none, only the two add choices; below maxImages, add or remove; at
					// maxImages, only remove.
					final CharSequence[] items;
					if (upload.getImages().size() <= 0) {
						items = new CharSequence[] {
								getActivity().getResources().getString(R.string.sell_chooser_gallery),
								getActivity().getResources().getString(R.string.sell_chooser_camera)};
					} else if (upload.getImages().size() < maxImages) {
						items = new CharSequence[] { getActivity().getResources().getString(R.string.sell_chooser_gallery),
								getActivity().getResources().getString(R.string.sell_chooser_camera), "Entfernen" };
					} else {
						items = new CharSequence[] { "Entfernen" };
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getActivity().getResources().getString(R.string.sell_chooser_title));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// The item index follows the menu built above: below maxImages 0 is
							// gallery, 1 camera and 2 remove, which is offered only when an image
							// exists; at maxImages the single entry is remove.
							if (upload.getImages().size() < maxImages) {
								if (item == 0) {
									loadFromGallery();
								} else if (item == 1) {
									loadFromCamera();
								} else if (item == 2) {
									deleteCurrentImage();
								}
							} else if (upload.getImages().size() == maxImages) {
								deleteCurrentImage();
							}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false when there are no images leaves the touch to the scroll view, so the
			// form still scrolls.
			boolean res = false;
			if (upload.getImages().size() == 0)
				return res; // not consumed
			// touch.touch reports a finished gesture; direction 1 shows the previous image sliding
			// in from the left, and 2 the next one sliding in from the right.
			boolean touched = touch.touch(event);
			if (touched) {
				int dir = touch.getDirection();
				if (dir == 1) {

					Bitmap img = getPrevImage();
					// getPrevImage has already moved currentImage, so the dots are refreshed
					// before the bitmap is shown.
					refreshPager();
					imgView.setImageBitmap(img);

					Animation a = AnimationUtils.loadAnimation(getActivity(),
							R.anim.trans_in_fromleft);
					runAnimations(a);
					System.gc();
					res = true;
				} else if (dir == 2) {
					Bitmap img = getNextImage();
					refreshPager();
					imgView.setImageBitmap(img);

					Animation a = AnimationUtils.loadAnimation(getActivity(),
							R.anim.trans_in_fromright);
					runAnimations(a);
					System.gc();
					res = true;

				}
			}
			return res;
		}
	}

	/**
	 * Request codes that tell onActivityResult whether a result came from the camera or from the
	 * gallery picker.
	 */
	private final static int CAMERA_REQUEST = 1888;

	private static int RESULT_LOAD_IMAGE = 1;

	private Button clearBtn;
	private Spinner country, category, region;
	/**
	 * Holds the image file paths and the last saved Product; shared with UploadProduct and
	 * replaced by a fresh instance in clearForm.
	 */
	private UploadProductWrapper upload = new UploadProductWrapper();
	private TouchMovementHandler touch;
	private FragmentSwitcher fs;
	private ScrollView view;
	/**
	 * Upper bound on images, enforced only through the choices the image menu offers.
	 */
	private final int maxImages = 8;
	/**
	 * Index into upload's image list of the image on screen, and also of the highlighted pager
	 * dot; -1 means none is shown.
	 */
	private int currentImage = -1;
	private EditText street, zip, city, title, description, price, locationName,
			address_additional;
	private TextView imgTxt, locationTxt;
	private Typeface font;
	private ImageView imgView, imgArrow, categoryClick, countryClick,
			regionClick;
	private LinearLayout pagerContainer;
	/**
	 * -1 marks that getLocation has captured no position; saveOffer copies these into the product
	 * only when both are above 0.
	 */
	private double longitude = -1, latitude = -1;
	/**
	 * Sample size from the last readImage call; onActivityResult reads it right after decoding at
	 * upload size to tell whether the picture was downscaled.
	 */
	private int sampleSize = 1;
	private Button sendBtn, locationBtn;

	/**
	 * Bounds for the decoded upload copy and for the square preview on screen; which preview size
	 * applies depends on HeapHelper.isSmallHeap.
	 */
	private final int uploadWidth = 640, uploadHeight = 480,
			imgSizeSmallHeap = 128, imgSizeMediumHeap = 200;

	/**
	 * File the camera app is asked to write to; set in loadFromCamera and read back in
	 * onActivityResult.
	 */
	private File photoTmp;
	/**
	 * When true, the next country selection event is consumed without rebuilding the region list;
	 * setFieldsFromWebAddress sets it because it builds that list itself.
	 */
	private boolean ignoreCountryListener = false;

	/**
	 * Uses the coordinate MyLocation already holds; a value of exactly 0 becomes -1 before the
	 * lookup.
	 */
	private void fillAddress() {
		MyLocation ml = MyLocation.getInstance();
		double longi = ml.getLongitude() == 0 ? -1 : ml.getLongitude();
		double lati = ml.getLatitude() == 0 ? -1 : ml.getLatitude();

		fillAddress(longi, lati);
	}

	/**
	 * Reverse-geocodes one result and copies country, street with house number, city and postal
	 * code into the form. Parameters come longitude first, while Geocoder and LocationFromWeb take
	 * latitude first. Any exception, including a Geocoder failure, falls back to LocationFromWeb
	 * with the same coordinate.
	 */
	private void fillAddress(double longi, double lati) {
		Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
		try {
			DebugLog.log("location", "lat: " + lati + " longi: " + longi);
			List<Address> addresses = geocoder.getFromLocation(lati, longi, 1);
			if (addresses.size() > 0) {
				Address a = addresses.get(0);
				DebugLog.log("location", "address: " + a.toString());

				// Country names are matched by exact text against Country.getAllCountries, so a
				// name in another language or spelling leaves the spinner unchanged.
				String country_str = a.getCountryName();
				List<String> cList = Country.getAllCountries();
				for (int i = 0; i < cList.size(); i++) {
					DebugLog.log("location", cList.get(i) + " equals "
							+ country_str);
					if (cList.get(i).equals(country_str)) {
						// Position 0 of the country spinner is the "choose country" prompt, so
						// list index i maps to spinner position i + 1. The listener rebuilds the
						// region list for a country that changes here.
						country.setSelection(i + 1);
						break;
					}
				}

				String street_str = a.getThoroughfare();
				String street_num_str = "";
				// The house number is the run of leading digits in the feature name: "12a" gives
				// "12", and a name starting with a letter gives an empty number, so the street
				// field ends with a space.
				String street_num_temp = a.getFeatureName();
				for (int i = 0; i < street_num_temp.length(); i++) {
					char c = street_num_temp.charAt(i);
					boolean isNum = c >= '0' && c <= '9';
					if (isNum) {
						street_num_str += c;
					} else {
						DebugLog.log("location", "not a number: " + c);
						break;
					}
				}
				street.setText(street_str + " " + street_num_str);

				String city_str = a.getLocality();
				city.setText(city_str);

				String plz_str = a.getPostalCode();
				zip.setText(plz_str);
				locationTxt.setText(getActivity().getResources().getString(
						R.string.sell_location_found));
				locationTxt.invalidate();
			}
		} catch (Exception ex) {
			DebugLog.log("location", "exception");
			new LocationFromWeb(lati, longi).execute();
		} 

	}

	/**
	 * Preview edge in pixels: 128 on a small heap, 200 otherwise.
	 */
	private int getImgSize() {
		return HeapHelper.isSmallHeap() ? imgSizeSmallHeap : imgSizeMediumHeap;
	}

	/**
	 * Decodes every stored image in order, so the last one ends up shown and currentImage ends at
	 * the last index; then restores the country and category spinners from the saved Product.
	 * Example with two images on a fresh view: dots 0 and 1 are added, and refreshPager highlights
	 * dot 1.
	 */
	private void fillFields() {
		Product fill = upload.getProduct();
		if (upload.getImages().size() > 0) {
			for (int i = 0; i < upload.getImages().size(); i++) {
				String path = upload.getImages().get(i);
				currentImage = i;
				// readImage also overwrites sampleSize, which nothing reads on this path.
				Bitmap img = readImage(path, getImgSize(), getImgSize()); 
				imgView.invalidate();
				imgView.setImageBitmap(img);

				imgTxt.setVisibility(View.VISIBLE);
				imgArrow.setVisibility(View.VISIBLE);
				// After a pause or a return from the gallery or camera, the view still has its
				// dots, and onActivityResult has already added one for a new image. Adding dots
				// here again would duplicate them. Only images without a dot get one, so a freshly
				// built view gets one dot per stored image.
				if (pagerContainer.getChildCount() <= i) {
					addPager();
				}
			}
			refreshPager();
		}

		// The country code stored by saveOffer is turned back into its name and found in the list;
		// the +1 skips the prompt entry at position 0.
		if (fill.getCountry() != null && fill.getCountry().length() > 0) {
			String country_str = Country.getCountry(fill.getCountry());
			List<String> cList = Country.getAllCountries();
			for (int i = 0; i < cList.size(); i++) {
				if (cList.get(i).equals(country_str)) {
					country.setSelection(i + 1);
					break;
				}
			}
		}
		// A category of 0 or below means none was saved.
		if (fill.getCategory() > 0) {
			String cat_str = Category.getCategoryString(fill.getCategory());
			List<String> catList = Category.getAllCategories();
			for (int i = 0; i < catList.size(); i++) {
				if (catList.get(i).equals(cat_str)) {
					category.setSelection(i + 1);
					break;
				}
			}
		}

	}

	

	/**
	 * Runs before onCreateView, so the font, the touch handler and fs are ready when the views are
	 * built; the hosting activity must implement FragmentSwitcher, or the cast throws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.log("heap", "sell on create");
		DebugLog.logHeap(this.getClass());
		fs = (FragmentSwitcher) getActivity();
		touch = new TouchMovementHandler();
		font = FontManager.getInstance(getActivity().getAssets()).getFont(
				"fonts/Cabin-Regular.ttf");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflates the form and attaches the one Listener to the photo view, the spinner icons and
		// the three buttons.
		view = (ScrollView) inflater.inflate(R.layout.sell, container, false);
		imgView = (ImageView) view.findViewById(R.id.imageView);
		imgView.setImageResource(R.drawable.icon_foto_hinzufuegen);
		Listener listener = new Listener();
		imgView.setOnClickListener(listener);
		imgView.setOnTouchListener(listener);
		// The scroll view also gets the touch listener, so a swipe anywhere on the form can change
		// the image.
		view.setOnTouchListener(listener);

		imgTxt = (TextView) view.findViewById(R.id.imageTxt);
		imgTxt.setTypeface(font);
		imgTxt.setVisibility(View.GONE);
		imgArrow = (ImageView) view.findViewById(R.id.imageArrow);
		imgArrow.setVisibility(View.GONE);
		title = (EditText) view.findViewById(R.id.editTitleTxt);
		title.setTextColor(Color.BLACK);
		title.setTypeface(font);

		TextView euro = (TextView) view.findViewById(R.id.euro);
		euro.setTypeface(font);

		locationName = (EditText) view.findViewById(R.id.locationName);
		locationName.setTextColor(Color.BLACK);
		locationName.setTypeface(font);
		description = (EditText) view.findViewById(R.id.editDescriptionTxt);
		description.setTextColor(Color.BLACK);
		description.setTypeface(font);
		price = (EditText) view.findViewById(R.id.editPriceTxt);
		price.setTextColor(Color.BLACK);
		price.setTypeface(font);
		category = (Spinner) view.findViewById(R.id.categorySpinner);
		country = (Spinner) view.findViewById(R.id.countrySpinner);
		region = (Spinner) view.findViewById(R.id.regionSpinner);
		street = (EditText) view.findViewById(R.id.street);
		street.setTextColor(Color.BLACK);
		street.setTypeface(font);
		address_additional = (EditText) view
				.findViewById(R.id.address_additional);
		address_additional.setTextColor(Color.BLACK);
		address_additional.setTypeface(font);
		zip = (EditText) view.findViewById(R.id.cityID);
		zip.setTextColor(Color.BLACK);
		zip.setTypeface(font);
		city = (EditText) view.findViewById(R.id.city);
		city.setTextColor(Color.BLACK);
		city.setTypeface(font);
		locationTxt = (TextView) view.findViewById(R.id.locationTxt);
		locationTxt.setTypeface(font);
		locationTxt.setTextColor(Color.BLACK);
		categoryClick = (ImageView) view.findViewById(R.id.categoryClick);
		categoryClick.setOnClickListener(listener);
		countryClick = (ImageView) view.findViewById(R.id.countryClick);
		countryClick.setOnClickListener(listener);
		regionClick = (ImageView) view.findViewById(R.id.regionClick);
		regionClick.setOnClickListener(listener);

		pagerContainer = (LinearLayout) view.findViewById(R.id.pagerContainer);
		

		// Each spinner list starts with a prompt entry, which is why selection code elsewhere adds
		// 1 to list indexes and treats position 0 as nothing chosen.
		List<String> categoryArray = new ArrayList<String>();
		categoryArray.add("Kategorie wählen");
		categoryArray.addAll(Category.getAllCategories());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner, categoryArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		category.setAdapter(adapter);

		List<String> countryArray = new ArrayList<String>();
		countryArray.add(getActivity().getResources().getString(R.string.choose_country));
		countryArray.addAll(Country.getAllCountries());
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner, countryArray);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		country.setAdapter(adapter2);
		// Each country selection that is not skipped rebuilds the region list from
		// Country.getAllRegions for that country's code, which also resets the region to its
		// prompt.
		country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// Events without an item view are skipped, since the country name is read from
				// that view's text.
				if (selectedItemView != null) {
					// The flag set by setFieldsFromWebAddress swallows exactly one event and then
					// resets itself.
					if (ignoreCountryListener) {
						ignoreCountryListener = false;
					} else {
						String countryName = ((TextView) selectedItemView).getText()
								.toString();
						DebugLog.log("load", "selected: " + countryName);
						List<String> regionArray = new ArrayList<String>();
						regionArray.add(getActivity().getResources().getString(
								R.string.sell_region_spinner));
						regionArray.addAll(Country.getAllRegions(Country
								.getCode(countryName)));
						ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
								getActivity(), R.layout.spinner, regionArray);
						adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						region.setAdapter(adapter2);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		// Button height is the red button bitmap's height scaled by the ratio of screen width to
		// bitmap width: a 360 by 60 bitmap on a screen 720 px wide gives scale 2 and height 120.
		int btnWidth = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.button_red)).getBitmap().getWidth();
		float scale = (float) (metrics.widthPixels) / btnWidth;
		int btnHeight = Math.round((((BitmapDrawable) getResources()
				.getDrawable(R.drawable.button_red)).getBitmap().getHeight())
				* scale);

		clearBtn = (Button) view.findViewById(R.id.clearBtn);
		clearBtn.getLayoutParams().height = btnHeight;
		clearBtn.setOnClickListener(listener);
		clearBtn.setTypeface(font);

		sendBtn = (Button) view.findViewById(R.id.sendBtn);
		sendBtn.getLayoutParams().height = btnHeight;
		sendBtn.setOnClickListener(listener);
		sendBtn.setTypeface(font);

		locationBtn = (Button) view.findViewById(R.id.locationBtn);
		locationBtn.getLayoutParams().height = btnHeight;
		locationBtn.setOnClickListener(listener);
		locationBtn.setTypeface(font);

		// A freshly built view starts with no captured position.
		longitude = -1;
		latitude = -1;

		return view;
	}

	/**
	 * Refreshes the address from the last known position on every resume, then restores saved
	 * images and spinners; because fillFields runs after fillAddress, a saved country replaces the
	 * one the Geocoder selected.
	 */
	@Override
	public void onResume() {
		super.onResume();
		fillAddress();
		fs.restoreTabs();
		fs.adjustActionBar(new EmptyActionBar());
		if (upload.getProduct() != null) {
			fillFields();
		}
	}

	/**
	 * Saves the form into upload so fillFields can bring it back when the fragment resumes, for
	 * example after the gallery or camera returns.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveOffer();
	}
	
	/**
	 * Resets both parts of the form and releases the drawables of the view tree; any exception
	 * during this teardown is ignored.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		try{
			clearForm();
			clearLocationForm();
			unbindDrawables(view);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Walks the view tree depth first: it detaches drawable callbacks, clears image views and
	 * removes each group's children after visiting them, so no drawable keeps a reference to a
	 * view.
	 */
	private void unbindDrawables(View view) {
		try{
			if (view.getBackground() != null) {
		        view.getBackground().setCallback(null);
		    }
		    if (view instanceof ImageView) {
		    	if(((ImageView) view).getDrawable()!=null)
		    		((ImageView) view).getDrawable().setCallback(null);
		    	((ImageView) view).setImageBitmap(null);
		    }
		    if (view instanceof ViewGroup) {
		        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		            unbindDrawables(((ViewGroup) view).getChildAt(i));
		        }
		        ((ViewGroup) view).removeAllViews();
		    }
		}catch(Exception e){}
	}

	/**
	 * Turns a gallery pick or a camera shot into a stored image path plus a preview shown on
	 * screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Bitmap img = null;
		Bitmap imgUpload = null;
		// A cancelled pick or a missing Intent adds nothing.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == getActivity().RESULT_OK && data != null) {
			Uri selectedImage = data.getData();
			// The picked content URI is resolved to a file path through the MediaStore DATA
			// column, since readImage and the upload work with paths.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getActivity().getContentResolver().query(
					selectedImage, filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();

			// Decoding at upload size sets sampleSize, which decides below whether a scaled copy
			// must be written.
			imgUpload = readImage(picturePath, uploadWidth, uploadHeight);
			// A picture that cannot be decoded adds no image.
			if (imgUpload != null) {
				File to = new File(Environment.getExternalStorageDirectory() + "/BauDeal",
						getCurrentTime() + ".jpg");
				// Only a picture that had to be downsampled is rewritten as a new timestamped JPEG
				// in the app folder; otherwise the original path is stored.
				if (sampleSize != 1) {
					to.getParentFile().mkdir();
					writeImage(imgUpload, to); // nur schreiben wenn skaliert werden musste
					upload.addImage(to.getAbsolutePath());
				} else {
					upload.addImage(picturePath);
				}
				imgUpload.recycle();
				// The preview is decoded separately from the original path at the smaller preview
				// size.
				img = readImage(picturePath, getImgSize(), getImgSize());
			}
		} else if (requestCode == CAMERA_REQUEST && resultCode == getActivity().RESULT_OK) {
			if (photoTmp != null) {
				File to = new File(Environment.getExternalStorageDirectory()
						+ "/BauDeal", getCurrentTime()
						+ ".jpg");
				// The camera's full-size file is decoded at upload size and then rotated by its
				// EXIF orientation, since BitmapFactory does not apply that tag.
				imgUpload = getCorrectOrientation(photoTmp.getAbsolutePath(),
						readImage(photoTmp.getAbsolutePath(), uploadWidth,
								uploadHeight));
				// A photo that cannot be decoded adds no image.
				if (imgUpload != null) {
					// The rotated copy goes to a new timestamped file and the temporary capture is
					// deleted, so only the new path is stored.
					writeImage(imgUpload, to);
					imgUpload.recycle();
					photoTmp.delete();
					upload.addImage(to.getAbsolutePath());

					img = readImage(to.getAbsolutePath(), getImgSize(), getImgSize());
				}
				photoTmp.delete();
			} else {
				// photoTmp is null here, so there is no file to read and the user sees an error
				// dialog.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new AlertDialog.Builder(getActivity())
								.setTitle(getResources().getString(R.string.sell_image_save_error))
								.setMessage(getResources().getString(R.string.sell_image_error_message))
								.setPositiveButton(getResources().getString(R.string.btn_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										}).show();
					}
				});
			}
		}
		// Only a decoded preview updates the screen: currentImage moves forward by one and
		// addPager adds a highlighted dot for the new image.
		if (img == null) {
			DebugLog.log("switch", "null");
		} else {
			DebugLog.log("switch", "set image");
			imgView.invalidate();
			imgView.setImageBitmap(img);

			imgTxt.setVisibility(View.VISIBLE);
			imgArrow.setVisibility(View.VISIBLE);
			currentImage++;
			addPager();
			System.gc();
		}
	}

	/**
	 * Appends a highlighted dot for a new image and dims the dot at currentImage - 1. Dots are
	 * squares of 7 dp, so at display density 2 they are 14 px, with 8 px margins at the sides and
	 * 4 px above and below.
	 */
	private void addPager() {
		// With currentImage 0 there is no earlier dot to dim.
		if (currentImage > 0) {
			if (pagerContainer.getChildCount() >= currentImage) {
				View v = pagerContainer.getChildAt(currentImage - 1);
				v.setBackgroundResource(R.drawable.pager_g);
			}
		}
		ImageView iv = new ImageView(getActivity().getApplicationContext());
		iv.setBackgroundResource(R.drawable.pager);
		LinearLayout.LayoutParams paramsP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsP.setMargins(8, 4, 8, 4);
		int dipValue = 7;
		Resources r = getResources();
		int pix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
		// height and width of each pager
		paramsP.height = pix;
		paramsP.width = pix;

		iv.setLayoutParams(paramsP);

		pagerContainer.addView(iv);
	}

	/**
	 * Removes the dot at currentImage if it exists; callers adjust currentImage afterwards.
	 */
	private void removeCurrentPager() {
		if (pagerContainer.getChildCount() > currentImage) {
			pagerContainer.removeViewAt(currentImage);
		}
	}

	/**
	 * Dims every dot and highlights the one at currentImage; a dot must exist at that index
	 * whenever currentImage is 0 or more.
	 */
	private void refreshPager() {
		if (currentImage >= 0) {
			for (int i = 0; i < pagerContainer.getChildCount(); i++) {
				View v = pagerContainer.getChildAt(i);
				v.setBackgroundResource(R.drawable.pager_g);
			}
			View current = pagerContainer.getChildAt(currentImage);
			current.setBackgroundResource(R.drawable.pager);
		}
	}

	/**
	 * Returns a rotated copy for EXIF orientations of 90, 180 and 270 degrees, and the bitmap as
	 * given when the header cannot be read. A turn of 90 or 270 degrees swaps the sides, so 640 by
	 * 480 becomes 480 by 640.
	 */
	private Bitmap getCorrectOrientation(String path, Bitmap img) {
		int angle = 0;
		// Without a bitmap there is nothing to rotate; an unreadable EXIF header leaves it as it is.
		if (img == null) {
			return null;
		}
		Bitmap target = img;
		// detect orientation of EXIF-Header
		try {
			ExifInterface exif = new ExifInterface(path);
			String oS = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			// A missing Orientation tag counts as ORIENTATION_NORMAL, no rotation. Values not listed
			// below, such as the mirrored ones, also give 0 degrees.
			int orientation = oS != null ? Integer.parseInt(oS) : ExifInterface.ORIENTATION_NORMAL;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				angle = 90;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				angle = 180;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				angle = 270;
			DebugLog.log("trans", "angle: " + angle);
			Matrix matrix = new Matrix();
			// Rotating about the center and letting createBitmap compute the bounds keeps the
			// whole image in the result.
			matrix.setRotate(angle, (float) img.getWidth() / 2,
					(float) img.getHeight() / 2);
			target = Bitmap.createBitmap(img, 0, 0, img.getWidth(),
					img.getHeight(), matrix, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return target;
	}

	/**
	 * Decodes in two passes: first only the bounds, to pick a sample size that keeps the result
	 * near width by height, then the real decode. Returns null when the file cannot be decoded,
	 * and leaves the chosen size in the sampleSize field.
	 */
	private Bitmap readImage(String pathFrom, int width, int height) {
		DebugLog.log("heap", "before read image");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathFrom, options);

		DebugLog.log("crash", options.outHeight + " " + options.outWidth);
		sampleSize = calculateInSampleSize(options, width, height);
		options.inSampleSize = sampleSize;
		DebugLog.log("crash", "sample size: " + options.inSampleSize);
		options.inJustDecodeBounds = false;

		// recycled-Flag setzen für spätere Wiederverwendung des Speichers
		options.inPurgeable = true;
		options.inInputShareable = true;
		Bitmap img = BitmapFactory.decodeFile(pathFrom, options);

		DebugLog.log("heap", "after read image");
		return img;
	}

	/**
	 * Writes a JPEG at quality 100; a failure is only printed, and callers still store the target
	 * path.
	 */
	private void writeImage(Bitmap img, File to) {
		DebugLog.log("heap", "before write image");
		try {
			FileOutputStream out = new FileOutputStream(to.getAbsoluteFile());
			img.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		DebugLog.log("heap", "after write image");
	}

	/**
	 * Picks the smaller of the two rounded side ratios, so neither side drops far below the
	 * request. Example: 1000 by 500 against 640 by 480 gives height ratio round(1.04) = 1 and
	 * width ratio round(1.56) = 2, hence 1; a 3264 by 2448 photo gives 5 on both sides. An image
	 * no larger than the request gets 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Use smallest sample size that will be big enough
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * Resets the animation and clears any running one first, so a quick second swipe restarts the
	 * slide instead of continuing the old one.
	 */
	private void runAnimations(Animation a) {
		a.reset();
		imgView.clearAnimation();
		imgView.startAnimation(a);
	}

	/**
	 * The result returns in onActivityResult under RESULT_LOAD_IMAGE.
	 */
	private void loadFromGallery() {
		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, RESULT_LOAD_IMAGE);
	}

	/**
	 * Asks the camera app to write its photo to a timestamped file in the app folder on external
	 * storage, and keeps that file in photoTmp for onActivityResult.
	 */
	private void loadFromCamera() {
		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		File imagesFolder = new File(Environment.getExternalStorageDirectory(),
				"BauDeal");
		imagesFolder.mkdir();
		String fileName = getCurrentTime() + ".jpg";

		photoTmp = new File(imagesFolder, fileName);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoTmp));

		startActivityForResult(cameraIntent, CAMERA_REQUEST);
	}

	/**
	 * Local time to the second, in year-month-day-hourminutesecond form, used as the base of image
	 * file names.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getCurrentTime() {

		Calendar c = Calendar.getInstance();
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(
				"yyyy-MM-dd-HHmmss");
		return timeStampFormat.format(c.getTime());
	}

	/**
	 * Moves currentImage one step forward, wrapping from the last index to 0, and decodes that
	 * image at preview size. With three images, index 2 goes to 0. The list must not be empty.
	 */
	public Bitmap getNextImage() {
		Bitmap bitmap = null;

		if (currentImage >= upload.getImages().size() - 1) {
			DebugLog.log("switch", "wrap around next " + currentImage);
			currentImage = 0;
			String path = upload.getImages().get(currentImage);
			bitmap = readImage(path, getImgSize(), getImgSize());
		} else {
			DebugLog.log("switch", "next " + currentImage);
			currentImage++;
			String path = upload.getImages().get(currentImage);
			bitmap = readImage(path, getImgSize(), getImgSize());
		}
		return bitmap;
	}

	/**
	 * Moves currentImage one step back, wrapping from 0 (or -1) to the last index; with three
	 * images, index 0 goes to 2. The list must not be empty.
	 */
	public Bitmap getPrevImage() {
		Bitmap bitmap = null;
		DebugLog.log("trans", "prev img " + currentImage + " "
				+ upload.getImages().size());

		if (currentImage <= 0) {
			DebugLog.log("switch", "wrap around prev " + currentImage);
			currentImage = upload.getImages().size() - 1;
			String path = upload.getImages().get(currentImage);
			bitmap = readImage(path, getImgSize(), getImgSize());
		} else {
			DebugLog.log("switch", "prev " + currentImage);
			currentImage--;
			String path = upload.getImages().get(currentImage);
			bitmap = readImage(path, getImgSize(), getImgSize());
		}
		return bitmap;
	}

	/**
	 * Always stores the product in upload, even when the form is incomplete, so it can be restored
	 * in onResume. It returns false if there is no image, no title, no description, no category or
	 * country chosen, or a price Float.parseFloat rejects (for example "12,5").
	 */
	private boolean saveOffer() {
		boolean ok = true;
		Product p = new Product();

		if (upload.getImages().size() <= 0)
			ok = false;

		String titleStr = title.getText().toString();
		if (titleStr.length() <= 0) {
			ok = false;
		}

		String descrStr = description.getText().toString();
		if (descrStr.length() <= 0) {
			ok = false;
		}

		p.setName(title.getText().toString());
		p.setDescription(description.getText().toString());
		p.setLocationName(locationName.getText().toString());

		// A price that fails to parse is never passed to setPrice on the new Product.
		boolean isPriceNumber = true;
		float tmp = 0;
		try {
			tmp = Float.parseFloat(price.getText().toString());
		} catch (Exception e) {
			ok = false;
			isPriceNumber = false;
		}

		if (isPriceNumber)
			p.setPrice(tmp);

		String cat = (String) category.getSelectedItem();
		// Position 0 is the "choose category" prompt.
		if (category.getSelectedItemPosition() <= 0) {
			ok = false;
		} else {
			p.setCategory(Category.getCategoryInt(cat));
		}

		DebugLog.log("trans", cat);

		String countryStr = (String) country.getSelectedItem();
		if (country.getSelectedItemPosition() <= 0) {
			ok = false;
		} else
			p.setCountry(Country.getCode(countryStr));

		String regionStr = (String) region.getSelectedItem();
		DebugLog.log(
				"upload",
				"country: " + p.getCountry() + " regionStr: " + regionStr
						+ " regionCode: "
						+ Country.getRegionCode(p.getCountry(), regionStr));

		p.setRegion(Country.getRegionCode(p.getCountry(), regionStr));

		p.setStreet(street.getText().toString());
		p.setAddressAdditional(address_additional.getText().toString());
		p.setCity(city.getText().toString());
		p.setZip(zip.getText().toString());

		// -1 marks that no position was captured, so a position is stored only when both values
		// are above 0.
		if (latitude > 0 && longitude > 0) {
			p.setLatitude(latitude);
			p.setLongitude(longitude);
		}

		if (upload.getImages().size() <= 0)
			ok = false;
		// The product is stored before returning, whether ok or not.
		upload.setProduct(p);

		return ok;
	}

	/**
	 * Shows a non-cancelable hint when the check failed; otherwise it starts UploadProduct with
	 * the current wrapper, which is the same object saveOffer has just filled, so sendOffer must
	 * follow saveOffer.
	 */
	private void sendOffer(boolean ok) {
		if (!ok) { // nicht alles korrekt ausgefüllt
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
			alt_bld.setMessage(getActivity().getResources().getString(R.string.sell_wrong_input));
			alt_bld.setCancelable(false);
			alt_bld.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = alt_bld.create();
			alert.show();

		} else { // alles ok
			DebugLog.log("trans", "product uploaden");
			UploadProduct up = new UploadProduct(upload);
			up.execute();
		}
	}

	/**
	 * Removes the image and dot at currentImage, then shows a neighbour. With A, B, C at index 1,
	 * B goes, the index drops to 0 and getNextImage shows C at 1; with A, B at index 1, the index
	 * drops to 0 and wraps to show A; deleting index 0 of A, B leaves -1, and the step forward
	 * shows B at 0.
	 */
	private void deleteCurrentImage() {
		DebugLog.log("crash", "current image 1: " + currentImage);
		DebugLog.log("crash", "size: " + upload.getImages().size());
		// currentImage is an int, so this removes by index, not by value.
		upload.getImages().remove(currentImage);
		removeCurrentPager();
		if (upload.getImages().size() < 1) {
			imgView.setImageResource(R.drawable.icon_foto_hinzufuegen);
			imgTxt.setVisibility(View.GONE);
			imgArrow.setVisibility(View.GONE);
			currentImage = -1;
		} else {
			// The image after the deleted one now stands at its index, so the step forward
			// starts one before it.
			currentImage--;
			imgView.setImageBitmap(getNextImage());
		}
		refreshPager();
		DebugLog.log("crash", "current image 2: " + currentImage);
	}

	/**
	 * Resets images, text fields, category and region, and replaces upload with a new wrapper;
	 * country and address are left to clearLocationForm.
	 */
	private void clearForm() {
		// The bitmap is recycled only while a decoded image is shown; at currentImage -1 the view
		// holds the placeholder resource.
		if (currentImage >= 0) {
			Drawable drawable = imgView.getDrawable();
			if(drawable!=null){
				if (drawable != null && drawable instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					if (bitmapDrawable != null) {
						Bitmap bitmap = bitmapDrawable.getBitmap();
						bitmap.recycle();
					}
				}
			}
		}
		imgView.invalidate();
		imgView.setImageResource(R.drawable.icon_foto_hinzufuegen);
		title.setText("");
		description.setText("");
		price.setText("");
		category.setSelection(0);
		// Removes dots from the current index downward; removeAllViews below then drops any that
		// remain.
		while (currentImage >= 0) {
			removeCurrentPager();
			currentImage--;
		}
		
		pagerContainer.removeAllViews();
		region.setSelection(0);
		upload = new UploadProductWrapper();
		photoTmp = null;
		locationTxt.setText("");

		imgTxt.setVisibility(View.GONE);
		imgArrow.setVisibility(View.GONE);
	}

	/**
	 * Empties the address fields, sets the country back to its prompt and marks the position as
	 * not captured.
	 */
	private void clearLocationForm() {
		street.setText("");
		address_additional.setText("");
		zip.setText("");
		city.setText("");
		country.setSelection(0);
		locationName.setText("");

		longitude = -1;
		latitude = -1;
	}

	/**
	 * Covers the form with a progress dialog while MyLocation looks for a position with the limit
	 * 10000L; a position found is stored in the fields and turned into an address by fillAddress.
	 * When getLocation returns false, or the callback fails, the location text and a toast report
	 * that no position was found.
	 */
	private void getLocation() {

		final ProgressDialog progDialog = ProgressDialog.show(getActivity(),
				"", "Position wird ausgelesen", true);
		progDialog.setCancelable(false);
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				DebugLog.log("trans", "location ausgelesen");
				progDialog.dismiss();
				// Any exception, including one from a null location, reaches the catch and reports
				// the failure.
				try {
					Double lati = location.getLatitude();
					Double longi = location.getLongitude();

					if (longi != null && lati != null) {
						DebugLog.log("trans", "long: " + longi + " lat: "
								+ lati);
						longitude = longi;
						latitude = lati;
						// Form changes are posted to the UI thread, since the thread that runs
						// this callback is chosen by MyLocation.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fillAddress(longitude, latitude); // fuellt automatisch alles aus
							}
						});
					}
				} catch (Exception ex) {
					if (progDialog.isShowing())
						progDialog.dismiss();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							locationTxt
									.setText(getActivity()
											.getResources()
											.getString(
													R.string.sell_location_notfound));
							locationTxt.invalidate();
							Toast t = Toast.makeText(
									getActivity().getApplicationContext(),
									"Position kann nicht abgefragt werden. GPS deaktiviert?",
									Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});
				}
			}
		};
		MyLocation myLocation = MyLocation.getInstance();
		boolean found = myLocation.getLocation(getActivity(), locationResult,
				10000L);

		if (!found) {
			progDialog.dismiss();
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					locationTxt.setText(getActivity().getResources().getString(
							R.string.sell_location_notfound));
					locationTxt.invalidate();
					Toast t = Toast.makeText(getActivity()
							.getApplicationContext(),
							"Position kann nicht abgefragt werden. GPS deaktiviert?",
							Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			});
		}
	}

	/**
	 * Copies an address from the web lookup into the form: country by exact name, region by exact
	 * text in a freshly built list, then street with number, city and postal code.
	 */
	private void setFieldsFromWebAddress(at.evterel.baudeal.models.Address a) {
		if (a == null) {
			locationTxt.setText(getActivity().getResources().getString(
					R.string.sell_location_notfound));
			locationTxt.invalidate();
		}
		List<String> cList = Country.getAllCountries();
		for (int i = 0; i < cList.size(); i++) {
			DebugLog.log("location",
					cList.get(i) + " equals " + a.getCountry());
			if (cList.get(i).equals(a.getCountry())) {
				// A Spinner fires onItemSelected only when the position changes, so the flag is
				// set only then; otherwise it would stay set and swallow a later choice by the
				// user.
				ignoreCountryListener = country.getSelectedItemPosition() != i + 1;
				country.setSelection(i + 1);
				break;
			}
		}

		// The region list is built here from the country now selected, because the listener is
		// told to skip this change and so cannot replace the region chosen below.
		if (a.getRegion() != null && a.getRegion().length() > 0) {
			String countryName = country.getSelectedItem().toString();
			List<String> regionArray = new ArrayList<String>();
			regionArray.add(getActivity().getResources().getString(R.string.sell_region_spinner));
			regionArray.addAll(Country.getAllRegions(Country.getCode(countryName)));
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(),	R.layout.spinner, regionArray);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			region.setAdapter(adapter2);
			for (int i = 0; i < region.getAdapter().getCount(); i++) {
				if (region.getAdapter().getItem(i).equals(a.getRegion())) {
					region.setSelection(i);
					break;
				}
			}
		}

		street.setText(a.getStreet() + " " + a.getStreetNumber());
		city.setText(a.getCity());
		zip.setText(a.getZip());
		locationTxt.setText(getActivity().getResources().getString(
				R.string.sell_location_found));
		locationTxt.invalidate();
	}
}
