/*
 * Lets the user create, edit or delete one search item: a saved query with a title, a price range,
 * a city code, a country and a region. onCreateView builds the form, and when FragmentSwitcher
 * supplies an existing item, updateSearchItem fills the fields, links the region spinner to the
 * country and shows the delete button. Saving reads the fields into a new SearchItem and sends it
 * on a background AsyncTask. It goes out as an upload when updateItem is null, or as an update
 * carrying that item's id otherwise. Each task hands its Response back on the UI thread to
 * uploaded, updated or deleted, which show a toast and close the fragment when a response arrived.
 */
package at.evterel.baudeal.searchagent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.evterel.baudeal.FragmentSwitcher;
import at.evterel.baudeal.R;
import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.models.Country;
import at.evterel.baudeal.models.Response;
import at.evterel.baudeal.models.SearchItem;
import at.evterel.baudeal.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class CreateSearchItemFragment extends Fragment {

	private ScrollView view;
	private Typeface font;
	private Button saveBtn;
	private EditText searchitemTxt;
	private EditText priceUpTo;
	private EditText priceFrom;
	private EditText cityCode;
	private FragmentSwitcher fs;
	private Spinner country;
	private ImageView countryClick;
	private ImageView regionClick;
	private Spinner state;
	private SearchAgentContext sac;
	/**
	 * True while a RemoveSearchItem task is running. deleteSearchItem sets it and deleted clears
	 * it, so only one delete request is sent at a time.
	 */
	private boolean isDeleting = false;
	private Button delBtn;

	/**
	 * The item being edited, or null when adding a new one. It picks upload or update in
	 * saveSearchItem and controls whether the country listeners rebuild the region list.
	 */
	private SearchItem updateItem = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The hosting activity must implement both FragmentSwitcher and SearchAgentContext, or
		// these casts throw ClassCastException.
		fs = (FragmentSwitcher) getActivity();
		sac = (SearchAgentContext) getActivity();

		view = (ScrollView) inflater.inflate(R.layout.addsearchitem, container,
				false);
		font = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Cabin-Regular.ttf");

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The save button keeps the drawable's aspect ratio when scaled to the screen width. For
		// example, a 300x60 bitmap on a 720 px wide screen gives a scale of 2.4 and a height of
		// 144.
		int btnWidth = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.button_red)).getBitmap().getWidth();
		float scale = metrics.widthPixels / (float) btnWidth;
		int btnHeight = Math.round(((BitmapDrawable) getResources().getDrawable(
				R.drawable.button_red)).getBitmap().getHeight() * scale);

		saveBtn = (Button) view.findViewById(R.id.saveBtn);
		saveBtn.getLayoutParams().height = btnHeight;
		saveBtn.setTypeface(font);
		saveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveSearchItem();
			}
		});

		searchitemTxt = (EditText) view.findViewById(R.id.editSearch);
		searchitemTxt.setTextColor(Color.BLACK);
		searchitemTxt.setTypeface(font);

		priceUpTo = (EditText) view.findViewById(R.id.price_upto);
		priceUpTo.setTextColor(Color.BLACK);
		priceUpTo.setTypeface(font);

		priceFrom = (EditText) view.findViewById(R.id.price_from);
		priceFrom.setTextColor(Color.BLACK);
		priceFrom.setTypeface(font);

		cityCode = (EditText) view.findViewById(R.id.cityID);
		cityCode.setTextColor(Color.BLACK);
		cityCode.setTypeface(font);

		country = (Spinner) view.findViewById(R.id.country);
		state = (Spinner) view.findViewById(R.id.state);

		OnClickListener listener = new Listener();
		countryClick = (ImageView) view.findViewById(R.id.countryClick);
		countryClick.setOnClickListener(listener);

		regionClick = (ImageView) view.findViewById(R.id.regionClick);
		regionClick.setOnClickListener(listener);

		TextView euro = (TextView) view.findViewById(R.id.euro);
		euro.setTypeface(font);

		// Index 0 of the country spinner is the choose-country prompt, so each country's spinner
		// position is its index in Country.getAllCountries() plus one.
		List<String> countryArray = new ArrayList<String>();
		countryArray.add(getResources().getString(R.string.choose_country));
		countryArray.addAll(Country.getAllCountries());
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner, countryArray);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		country.setAdapter(adapter2);

		country.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// Rebuilds the region spinner for the chosen country, but only when no item with a
				// country code is being edited. In that case updateSearchItem has already built
				// the region list and replaced this listener.
				if (selectedItemView != null
						&& (updateItem == null
								|| updateItem.getCountryCode() == null || updateItem
								.getCountryCode().length() <= 0)) {

					String countryName = ((TextView) selectedItemView).getText()
							.toString();
					DebugLog.log("load", "selected: " + countryName);

					List<String> regionArray = new ArrayList<String>();
					// The region list also starts with a prompt at index 0.
					regionArray.add(getResources().getString(
							R.string.choose_region));
					regionArray.addAll(Country.getAllRegions(Country
							.getCode(countryName)));
					ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
							getActivity(), R.layout.spinner, regionArray);
					adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					state.setAdapter(adapter2);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		// The switcher's item is used only to fill the form. updateItem is then replaced by the
		// context's needs-update item, which saveSearchItem, deleteSearchItem and the replacement
		// country listener read from then on.
		updateItem = fs.getSearchItemObject();
		if (updateItem != null) {
			updateSearchItem();
		}
		updateItem = sac.getNeedsUpdate();
		
		return view;
	}

	/**
	 * Requires a non-null updateItem and the views bound in onCreateView. It copies each field
	 * that has a value into the form, and on this path only it also sizes and shows the delete
	 * button.
	 */
	private void updateSearchItem() {

		if (updateItem.getTitle() != null && updateItem.getTitle().length() >= 0) {
			searchitemTxt.setText(updateItem.getTitle());
		}

		if (updateItem.getPriceTo() != null
				&& updateItem.getPriceTo() >= 0.0f) {
			// String concatenation prints the Float as it is stored, so 100 shows as "100.0" and
			// 12.5 as "12.5".
			priceUpTo.setText("" + updateItem.getPriceTo());
		}

		if (updateItem.getPriceFrom() != null
				&& updateItem.getPriceFrom() >= 0.0f) {
			priceFrom.setText("" + updateItem.getPriceFrom());
		}

		if (updateItem.getCityCode() != null
				&& updateItem.getCityCode().length() > 0) {

			DebugLog.log("crash2", "city: " + updateItem.getCityCode()
					+ " isnull: " + (updateItem.getCityCode() == null));
			cityCode.setText("" + updateItem.getCityCode());
		}

		if (updateItem.getCountryCode() != null
				&& updateItem.getCountryCode().length() > 0) {

			// Maps the stored code to its display name and selects that name in the spinner,
			// shifted by one for the prompt. If the name is not found, the selection stays as it
			// was.
			String countryStr = Country.getCountry(updateItem.getCountryCode());

			List<String> cList = Country.getAllCountries();
			for (int i = 0; i < cList.size(); i++) {

				if (cList.get(i).equals(countryStr)) {
					country.setSelection(i + 1);
					break;
				}
			}

			// The region list is built here directly because the first country listener skips
			// while updateItem has a country code.
			List<String> regionArray = new ArrayList<String>();
			regionArray.add(getResources().getString(R.string.choose_region));
			regionArray.addAll(Country.getAllRegions(Country
					.getCode(countryStr)));

			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner, regionArray);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			state.setAdapter(adapter2);

			if (updateItem.getRegion() != null
					&& updateItem.getRegion().length() > 0) {

				// Maps the stored region code to its display name and finds it in the region list.
				// i + 1 accounts for the prompt at index 0.
				String regionStr = Country.getRegionName(
						updateItem.getCountryCode(), updateItem.getRegion());

				DebugLog.log("update", "update: " + regionStr
						+ " getRegion: " + updateItem.getRegion());

				List<String> rList = Country.getAllRegions(updateItem
						.getCountryCode());
				for (int i = 0; i < rList.size(); i++) {

					if (rList.get(i).equals(regionStr)) {

						DebugLog.log("update", "found: " + regionStr);
						state.setSelection(i + 1);
						break;
					}
				}
			}

			// This replacement rebuilds regions only when updateItem is null. onCreateView
			// reassigns updateItem from getNeedsUpdate after this runs, so when that value is
			// non-null, changing the country keeps the region list built above.
			country.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parentView,
						View selectedItemView, int position, long id) {
					if (selectedItemView != null && updateItem == null) {
						String countryName = ((TextView) selectedItemView).getText()
								.toString();
						DebugLog.log("load", "selected: " + countryName);

						List<String> regionArray = new ArrayList<String>();
						regionArray.add(getResources().getString(
								R.string.choose_region));
						regionArray.addAll(Country.getAllRegions(Country
								.getCode(countryName)));
						ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
								getActivity(), R.layout.spinner, regionArray);
						adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						state.setAdapter(adapter2);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}

			});
		}

		// Sized the same way as the save button so both have matching heights.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int btnWidth = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.button_red)).getBitmap().getWidth();
		float scale = metrics.widthPixels / (float) btnWidth;
		int btnHeight = Math.round(((BitmapDrawable) getResources().getDrawable(
				R.drawable.button_red)).getBitmap().getHeight() * scale);

		delBtn = (Button) view.findViewById(R.id.deleteBtn);
		delBtn.getLayoutParams().height = btnHeight;
		delBtn.setTypeface(font);
		delBtn.setVisibility(View.VISIBLE);
		delBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The positive button starts deleteSearchItem, and the negative button
						// only closes the dialog.
						new AlertDialog.Builder(getActivity())
								.setMessage(
										getResources().getString(
												R.string.really_delete_searchterm))
								.setPositiveButton(
										getResources().getString(
												R.string.edit_delete),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												deleteSearchItem();
											}
										})
								.setNegativeButton(
										getResources().getString(
												R.string.cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
					}
				});
			}
		});
	}

	/**
	 * Builds a fresh SearchItem from the form. Empty fields and fields that fail their checks are
	 * left unset on it.
	 */
	protected void saveSearchItem() {

		SearchItem si = new SearchItem();
		si.setTitle(searchitemTxt.getText().toString());

		// A comma is accepted as the decimal separator: "12,5" becomes "12.5" and parses to 12.5f.
		// Text that still fails, such as "1,5,0" (which becomes "1.5.0"), leaves the price unset
		// without telling the user.
		if (priceUpTo.getText().toString().length() > 0) {

			String s = priceUpTo.getText().toString();
			try {
				si.setPriceTo(Float.parseFloat(s.replaceAll(",", ".")));
				DebugLog.log("trans", "priceto: " + si.getPriceTo());
			} catch (NumberFormatException e) {
			}
		}

		if (priceFrom.getText().toString().length() > 0) {

			String s = priceFrom.getText().toString();
			try {
				si.setPriceFrom(Float.parseFloat(s.replaceAll(",", ".")));
			} catch (NumberFormatException e) {
			}

		}

		String cityCodeStr = cityCode.getText().toString();
		// City codes shorter than four characters, such as "123", are dropped.
		if (cityCodeStr.length() >= 4) {
			si.setCityCode(cityCodeStr);
		}

		// If the prompt is still selected, its text is passed to Country.getCode as though it were
		// a country name.
		if (country.getSelectedItem() != null) {

			String countryStr = country.getSelectedItem().toString();
			si.setCountryCode(Country.getCode(countryStr));
		}

		// This step must come after the country step, because the region lookup uses the country
		// code just set on si.
		if (state.getSelectedItem() != null) {
			String stateStr = state.getSelectedItem().toString();
			si.setRegion(Country.getRegionCode(si.getCountryCode(), stateStr));
		}

		// When editing, the new object takes the edited item's id so the update is applied to that
		// record.
		if (updateItem == null) {
			UploadSearchItem usi = new UploadSearchItem(si);
			usi.execute();
		} else {
			si.setId(updateItem.getId());
			UpdateSearchItem usi = new UpdateSearchItem(si);
			usi.execute();
		}

	}

	/**
	 * A null response shows the generic error toast and leaves the form open so the user can try
	 * again. Otherwise it shows the server's message and closes the fragment.
	 */
	private void uploaded(Response r) {

		if (r == null) {
			Toast t = Toast.makeText(
					getActivity(),
					getActivity().getResources().getString(
							R.string.unknown_error), Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		} else {

			Toast t = Toast.makeText(getActivity(), r.getMsg(),
					Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			fs.closeCurrentFragment();
		}
	}

	/**
	 * Handles the update task's result the same way uploaded handles a new upload.
	 */
	private void updated(Response r) {
		if (r == null) {
			Toast t = Toast.makeText(
					getActivity(),
					getActivity().getResources().getString(
							R.string.unknown_error), Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		} else {

			Toast t = Toast.makeText(getActivity(), r.getMsg(),
					Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			fs.closeCurrentFragment();
		}
	}

	/**
	 * Clears isDeleting in both branches, so after a failed delete the user can confirm again and
	 * send a new request.
	 */
	private void deleted(Response r) {
		if (r == null) {
			Toast t = Toast.makeText(
					getActivity(),
					getActivity().getResources().getString(
							R.string.unknown_error), Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			isDeleting = false;
		} else {

			Toast t = Toast.makeText(getActivity(), r.getMsg(),
					Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			isDeleting = false;
			fs.closeCurrentFragment();
		}
	}

	/**
	 * Skips the request while one is already running, for example when the user confirms the
	 * delete dialog again before the reply arrives.
	 */
	private void deleteSearchItem() {

		if (isDeleting == false) {
			isDeleting = true;
			RemoveSearchItem rsi = new RemoveSearchItem(updateItem);
			rsi.execute();
		}
	}

	/**
	 * The image views next to the spinners pass their taps on to the matching spinner, which opens
	 * its dropdown.
	 */
	public class Listener implements OnClickListener {

		@Override
		public void onClick(View v) {

			if (v instanceof ImageView) {

				if (v.equals(countryClick)) {

					country.performClick();

				} else if (v.equals(regionClick)) {

					state.performClick();
				}
			}
		}
	}

	/**
	 * doInBackground calls the API on a worker thread, and onPostExecute passes the Response to
	 * uploaded on the UI thread.
	 */
	public class UploadSearchItem extends AsyncTask<Void, Void, Response> {

		private SearchItem si;

		public UploadSearchItem(SearchItem si) {
			this.si = si;
		}

		@Override
		public Response doInBackground(Void... params) {

			DebugLog.log("crash", "price: " + si.getPriceFrom());
			// a "price from" of pi opens the Wikipedia article on pi
			if (("" + si.getPriceFrom()).equals("3.1415927")) {

				String url = "http://eo.wikipedia.org/wiki/Pi_%28nombro%29";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}

			return ApiAdapter.uploadSearchItems(si);
		}

		@Override
		public void onPostExecute(Response r) {
			uploaded(r);
		}
	}

	/**
	 * Same pattern as UploadSearchItem; si must already carry the id of the item being edited.
	 */
	public class UpdateSearchItem extends AsyncTask<Void, Void, Response> {

		private SearchItem si;

		public UpdateSearchItem(SearchItem si) {
			this.si = si;
		}

		@Override
		public Response doInBackground(Void... params) {

			return ApiAdapter.updateSearchItems(si);
		}

		@Override
		public void onPostExecute(Response r) {
			updated(r);
		}

	}

	/**
	 * Sends the edited item for removal and passes the result to deleted, which resets isDeleting.
	 */
	public class RemoveSearchItem extends AsyncTask<Void, Void, Response> {

		private SearchItem si;

		public RemoveSearchItem(SearchItem si) {
			this.si = si;
		}

		@Override
		public Response doInBackground(Void... params) {

			return ApiAdapter.removeSearchItems(si);
		}

		@Override
		public void onPostExecute(Response r) {
			deleted(r);
		}
	}
}
