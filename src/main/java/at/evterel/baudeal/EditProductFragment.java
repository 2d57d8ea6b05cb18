/*
 * Fills the sell layout, minus its photo and location views, with an existing Product and lets the
 * user save or delete it. setEditProduct must run before the view is created, because onCreateView
 * reads the product at once. On save, readInput copies the form back into that same Product, which
 * an UpdateTask wraps and sends. Delete sends only the id, after a confirmation dialog. The
 * country spinner refills the region spinner when its choice really changes, and regionCountry
 * remembers which country the shown regions belong to. The task blocks with a progress dialog and,
 * on any server answer, closes the form through the hosting FragmentSwitcher.
 */
package at.evterel.baudeal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import at.evterel.baudeal.actionbarswitcher.EmptyActionBar;
import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.models.Category;
import at.evterel.baudeal.models.Country;
import at.evterel.baudeal.models.Product;
import at.evterel.baudeal.models.Response;
import at.evterel.baudeal.models.UploadProductWrapper;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.FontManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The form for one's own offer, built on the sell layout without its photo and location parts.
 * Saving sends the changed fields of the product, deleting removes the offer; both close the
 * form once the server has answered.
 */
public class EditProductFragment extends Fragment {

	/**
	 * The product being edited. The form is filled from it, and readInput writes back into this
	 * same object, so the edits stay in it even when the server gives no answer.
	 */
	private Product prod;
	/**
	 * The hosting activity, cast in onCreateView. It is used for the action bar and to close this
	 * fragment.
	 */
	private FragmentSwitcher fs;
	private EditText title, description, price, street, address_additional, zip, city;
	private Spinner category, country, region;
	/** The country position whose regions the region spinner holds. */
	private int regionCountry = -1;

	/**
	 * Must be called before the view is created, since onCreateView dereferences prod without a
	 * null check.
	 */
	public void setEditProduct(Product p) {
		prod = p;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The activity must implement FragmentSwitcher, or this cast throws ClassCastException.
		fs = (FragmentSwitcher) getActivity();
		Typeface font = FontManager.getInstance(getActivity().getAssets()).getFont(
				"fonts/Cabin-Regular.ttf");

		ScrollView view = (ScrollView) inflater.inflate(R.layout.sell, container, false);
		int[] hidden = { R.id.imageView, R.id.imageTxt, R.id.imageArrow, R.id.pagerContainer,
				R.id.locationBtn, R.id.locationTxt, R.id.locationName };
		// These views serve only the sell flow. GONE also frees the space they took in the scroll
		// view.
		for (int id : hidden) {
			view.findViewById(id).setVisibility(View.GONE);
		}

		title = field(view, R.id.editTitleTxt, prod.getName(), font);
		// The stored description is HTML. fromHtml turns it into plain text for editing, so saving
		// sends that plain text back.
		description = field(view, R.id.editDescriptionTxt, prod.getDescription() == null ? null
				: Html.fromHtml(prod.getDescription()).toString(), font);
		// A negative price leaves the field empty. Otherwise the float shows as Java prints it:
		// 12.5f gives "12.5" and 100f gives "100.0".
		price = field(view, R.id.editPriceTxt, prod.getPrice() >= 0 ? "" + prod.getPrice() : null,
				font);
		street = field(view, R.id.street, prod.getStreet(), font);
		address_additional = field(view, R.id.address_additional, prod.getAddressAdditional(), font);
		zip = field(view, R.id.cityID, prod.getZip(), font);
		city = field(view, R.id.city, prod.getCity(), font);

		category = (Spinner) view.findViewById(R.id.categorySpinner);
		// The category's name is looked up from its int id. A name not among the entries makes
		// fill select the prompt.
		fill(category, "Kategorie wählen", Category.getAllCategories(),
				Category.getCategoryString(prod.getCategory()));

		country = (Spinner) view.findViewById(R.id.countrySpinner);
		// The returned position is what the country listener compares against, to tell a real
		// change from this initial selection.
		regionCountry = fill(country, getResources().getString(R.string.choose_country),
				Country.getAllCountries(), Country.getCountry(prod.getCountry()));
		region = (Spinner) view.findViewById(R.id.regionSpinner);
		// The first region list comes from the product's stored country code, not from the
		// spinner, so it matches the prefilled country.
		fill(region, getResources().getString(R.string.sell_region_spinner),
				Country.getAllRegions(prod.getCountry()),
				Country.getRegionName(prod.getCountry(), prod.getRegion()));
		country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Also called for the prefilled selection, whose regions are already shown.
				if (position != regionCountry) {
					regionCountry = position;
					// Passing null selects the prompt, so a region of the old country is never
					// kept after the country changes.
					fill(region, getResources().getString(R.string.sell_region_spinner),
							Country.getAllRegions(Country.getCode((String) country
									.getSelectedItem())), null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Each click area opens its spinner's drop-down. Any view other than the category and
		// country areas opens the region spinner.
		View.OnClickListener spinnerOpener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.categoryClick) {
					category.performClick();
				} else if (v.getId() == R.id.countryClick) {
					country.performClick();
				} else {
					region.performClick();
				}
			}
		};
		view.findViewById(R.id.categoryClick).setOnClickListener(spinnerOpener);
		view.findViewById(R.id.countryClick).setOnClickListener(spinnerOpener);
		view.findViewById(R.id.regionClick).setOnClickListener(spinnerOpener);

		// Same full-width button height as in the sell form.
		BitmapDrawable btn = (BitmapDrawable) getResources().getDrawable(R.drawable.button_red);
		// Scales the button bitmap's height to the screen width and keeps its aspect ratio. For
		// example, a 400x80 bitmap on a 1080 pixel wide screen gives 80*1080/400 = 216 pixels.
		int btnHeight = Math.round(btn.getBitmap().getHeight()
				* getResources().getDisplayMetrics().widthPixels
				/ (float) btn.getBitmap().getWidth());

		Button saveBtn = (Button) view.findViewById(R.id.sendBtn);
		saveBtn.getLayoutParams().height = btnHeight;
		saveBtn.setTypeface(font);
		saveBtn.setText("Speichern");
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// readInput must run first so the wrapper carries the edited values. It holds the
				// same Product object, not a copy made here.
				readInput();
				UploadProductWrapper upload = new UploadProductWrapper();
				upload.setProduct(prod);
				// A null deleteId together with a non-null upload makes the task update rather
				// than delete.
				new UpdateTask(upload, null).execute();
			}
		});

		Button deleteBtn = (Button) view.findViewById(R.id.clearBtn);
		deleteBtn.getLayoutParams().height = btnHeight;
		deleteBtn.setTypeface(font);
		deleteBtn.setText(getResources().getString(R.string.edit_delete));
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setMessage("Dieses Angebot wirklich löschen?")
						.setPositiveButton(getResources().getString(R.string.edit_delete),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Only the id goes out, as a string. upload stays null,
										// which makes the task delete.
										new UpdateTask(null, "" + prod.getId()).execute();
									}
								})
						.setNegativeButton(getResources().getString(R.string.cancel), null)
						.show();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows no action bar items of its own while the form is on screen.
		fs.adjustActionBar(new EmptyActionBar());
	}

	private EditText field(View view, int id, String text, Typeface font) {
		EditText et = (EditText) view.findViewById(id);
		et.setTypeface(font);
		// Null becomes an empty field, so the form never shows the text null.
		et.setText(text == null ? "" : text);
		return et;
	}

	/**
	 * Puts the prompt before the items and selects the given entry, or the prompt when it is not
	 * among them. Returns the selected position.
	 */
	private int fill(Spinner s, String prompt, List<String> items, String selected) {
		List<String> entries = new ArrayList<String>();
		entries.add(prompt);
		entries.addAll(items);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner,
				entries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter);
		// indexOf gives -1 for a null or unknown entry, and max turns that into 0, the prompt.
		// Real items sit one position later than in items because the prompt takes position 0.
		int pos = Math.max(0, entries.indexOf(selected));
		s.setSelection(pos);
		return pos;
	}

	/**
	 * Writes the form into the product. A price that does not parse and the prompts of the
	 * spinners leave the product's values unchanged.
	 */
	private void readInput() {
		// Unlike the price and the spinners, text fields are written even when empty, so clearing
		// a field clears the product's value.
		prod.setName(title.getText().toString());
		prod.setDescription(description.getText().toString());
		try {
			// A comma separator is accepted: "12,50" becomes "12.50" and parses to 12.5. An empty
			// or non-numeric field throws and keeps the old price.
			prod.setPrice(Float.parseFloat(price.getText().toString().replace(',', '.')));
		} catch (NumberFormatException e) {
			DebugLog.log("edit", "price not changed: " + price.getText());
		}
		if (category.getSelectedItemPosition() > 0) {
			prod.setCategory(Category.getCategoryInt((String) category.getSelectedItem()));
		}
		if (country.getSelectedItemPosition() > 0) {
			prod.setCountry(Country.getCode((String) country.getSelectedItem()));
		}
		if (region.getSelectedItemPosition() > 0) {
			// Uses the country set just above, so the region is looked up in the country the form
			// shows. If the country spinner is on its prompt, the product's earlier country is
			// used.
			prod.setRegion(Country.getRegionCode(prod.getCountry(),
					(String) region.getSelectedItem()));
		}
		prod.setStreet(street.getText().toString());
		prod.setAddressAdditional(address_additional.getText().toString());
		prod.setZip(zip.getText().toString());
		prod.setCity(city.getText().toString());
	}

	/**
	 * Sends the upload, or deletes the offer with deleteId when upload is null. The form closes
	 * only when the server answered; after a deletion the offer's detail closes as well.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, Response> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute. It is not cancelable, so the
		 * user waits for the answer.
		 */
		private ProgressDialog progDialog;
		private UploadProductWrapper upload;
		private String deleteId;

		public UpdateTask(UploadProductWrapper upload, String deleteId) {
			this.upload = upload;
			this.deleteId = deleteId;
		}

		@Override
		public void onPreExecute() {
			progDialog = ProgressDialog.show(getActivity(), "",
					getResources().getString(R.string.loading_dialog), true);
			progDialog.setCancelable(false);
		}

		@Override
		public Response doInBackground(Void... params) {
			// Runs off the UI thread. The choice is fixed at construction: a non-null upload is
			// sent as an update, otherwise deleteId is deleted.
			return upload != null ? ApiAdapter.updateProduct(upload) : ApiAdapter
					.deleteOffer(deleteId);
		}

		@Override
		public void onPostExecute(Response r) {
			progDialog.dismiss();
			// A null response shows a generic error text. Otherwise the server's own message is
			// shown.
			Toast t = Toast.makeText(getActivity(), r == null ? getResources().getString(
					R.string.unknown_error) : r.getMsg(), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			// With no answer the form stays open, so the user can try again.
			if (r != null) {
				fs.closeCurrentFragment();
				// a deleted offer's detail closes too, back to the reloaded list
				if (upload == null) {
					fs.closeCurrentFragment();
				}
			}
		}
	}
}
