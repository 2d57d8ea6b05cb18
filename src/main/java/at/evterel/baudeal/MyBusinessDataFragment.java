/*
 * Shows a person's company and contact data in a form of grey, disabled text fields, and offers
 * only a logout action. The Person passed to setProfileData before the view is built is copied
 * into the fields in onCreateView, and every field is then disabled. Pressing logout sets a flag
 * and starts a background task that calls ApiAdapter.logout with the callback created in onResume.
 * The callback shows the server message as a centred toast on the UI thread. After a success it
 * pops this fragment off the back stack once. The hosting activity must implement
 * FragmentSwitcher.
 */
package at.evterel.baudeal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import at.evterel.baudeal.actionbarswitcher.EmptyActionBar;
import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.models.Person;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.FontManager;
import at.evterel.baudeal.util.UniversalCallback;

/**
 * Fragment zur Anzeige der Firmendaten
 */
public class MyBusinessDataFragment extends Fragment {

	/**
	 * This is the only view that stays interactive; ClickListener compares the clicked view
	 * against it to decide whether to log out.
	 */
	private Button logoutBtn;

	private ScrollView view;

	/**
	 * Starts as an empty Person so onCreateView can fill the form even when setProfileData is
	 * never called; setProfileData replaces the reference rather than copying into it.
	 */
	private Person pers = new Person();
	/**
	 * Stays null until the first onResume. LogoutTask reads this field when it runs, so it uses
	 * whichever instance is current at that moment.
	 */
	private UniversalCallback callback;

	private EditText firstname;
	private EditText lastname;
	private EditText street;
	private EditText citycode;
	private EditText city;
	private EditText tel;
	private EditText mobtel;
	private EditText fax;
	private EditText homepage;

	private EditText country;
	private EditText salutation;

	private EditText company;
	private EditText vat;
	private EditText mail;
	private EditText description;

	/**
	 * Set by the logout click and cleared by callbackSucceeded, so one success message pops the
	 * back stack at most once per logout.
	 */
	private boolean jumpBackAfterCallback = false;

	private Typeface font;

	private FragmentSwitcher fs;

	/**
	 * Only affects the form if called before onCreateView, because fillForm runs there; a later
	 * call changes the field but not the text shown.
	 */
	public void setProfileData(Person person) {
		this.pers = person;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loaded once per fragment instance and applied to every field, the button and the section
		// headings in onCreateView.
		this.font =
				FontManager.getInstance(getActivity().getAssets()).getFont(
						"fonts/Cabin-Regular.ttf");

		// The cast throws ClassCastException if the hosting activity does not implement
		// FragmentSwitcher; onResume and onDestroy rely on this reference.
		this.fs = (FragmentSwitcher) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		this.view = (ScrollView) inflater.inflate(R.layout.mybusinessdata,
				container, false);

		// One listener instance of each kind is shared by all fields, since neither keeps any
		// per-field state.
		CloseKeyboard close = new CloseKeyboard();
		ClickListener click = new ClickListener();

		this.firstname = (EditText) view.findViewById(R.id.firstName);
		this.firstname.setOnEditorActionListener(close);
		this.firstname.setTextColor(Color.GRAY);
		this.firstname.setTypeface(font);

		this.lastname = (EditText) view.findViewById(R.id.lastName);
		this.lastname.setOnEditorActionListener(close);
		this.lastname.setTextColor(Color.GRAY);
		this.lastname.setTypeface(font);

		this.street = (EditText) view.findViewById(R.id.price_upto);
		this.street.setOnEditorActionListener(close);
		this.street.setTextColor(Color.GRAY);
		this.street.setTypeface(font);

		this.citycode = (EditText) view.findViewById(R.id.cityID);
		this.citycode.setOnEditorActionListener(close);
		this.citycode.setTextColor(Color.GRAY);
		this.citycode.setTypeface(font);

		this.city = (EditText) view.findViewById(R.id.city);
		this.city.setOnEditorActionListener(close);
		this.city.setTextColor(Color.GRAY);
		this.city.setTypeface(font);

		this.tel = (EditText) view.findViewById(R.id.tel);
		this.tel.setOnEditorActionListener(close);
		this.tel.setTextColor(Color.GRAY);
		this.tel.setTypeface(font);

		this.mobtel = (EditText) view.findViewById(R.id.mobTel);
		this.mobtel.setOnEditorActionListener(close);
		this.mobtel.setTextColor(Color.GRAY);
		this.mobtel.setTypeface(font);

		this.fax = (EditText) view.findViewById(R.id.fax);
		this.fax.setOnEditorActionListener(close);
		this.fax.setTextColor(Color.GRAY);
		this.fax.setTypeface(font);

		this.homepage = (EditText) view.findViewById(R.id.homepage);
		this.homepage.setOnEditorActionListener(close);
		this.homepage.setTextColor(Color.GRAY);
		this.homepage.setTypeface(font);

		this.logoutBtn = (Button) view.findViewById(R.id.logoutBtn);
		this.logoutBtn.setTypeface(font);
		this.logoutBtn.setOnClickListener(click);

		this.country = (EditText) view.findViewById(R.id.country);
		this.country.setOnEditorActionListener(close);
		this.country.setTextColor(Color.GRAY);
		this.country.setTypeface(font);

		this.salutation = (EditText) view.findViewById(R.id.salutation);
		this.salutation.setOnEditorActionListener(close);
		this.salutation.setTextColor(Color.GRAY);
		this.salutation.setTypeface(font);

		this.company = (EditText) view.findViewById(R.id.company);
		this.company.setOnEditorActionListener(close);
		this.company.setTextColor(Color.GRAY);
		this.company.setTypeface(font);

		this.vat = (EditText) view.findViewById(R.id.vat);
		this.vat.setOnEditorActionListener(close);
		this.vat.setTextColor(Color.GRAY);
		this.vat.setTypeface(font);

		this.mail = (EditText) view.findViewById(R.id.mail);
		this.mail.setOnEditorActionListener(close);
		this.mail.setTextColor(Color.GRAY);
		this.mail.setTypeface(font);

		this.description = (EditText) view.findViewById(R.id.companyDescription);
		this.description.setOnEditorActionListener(close);
		this.description.setTextColor(Color.GRAY);
		this.description.setTypeface(font);

		// Section headings are drawn black, while the read-only values below them stay grey.
		TextView ct = (TextView) view.findViewById(R.id.companyTxt);
		ct.setTypeface(font);
		ct.setTextColor(Color.BLACK);
		TextView cont = (TextView) view.findViewById(R.id.contactTxt);
		cont.setTypeface(font);
		cont.setTextColor(Color.BLACK);
		TextView pt = (TextView) view.findViewById(R.id.personTxt);
		pt.setTypeface(font);
		pt.setTextColor(Color.BLACK);
		TextView dt = (TextView) view.findViewById(R.id.descriptonTxt);
		dt.setTypeface(font);
		dt.setTextColor(Color.BLACK);

		// Both calls must come after all the field lookups above, otherwise they would hit null
		// references.
		fillForm(pers);
		deactivateFields();

		return view;
	}

	public void onResume() {
		super.onResume();

		// Each resume replaces the action bar with an empty one and creates a fresh callback for
		// the next logout.
		fs.adjustActionBar(new EmptyActionBar());
		callback = new UniversalCallbackImpl();
	}

	public void onDestroy() {
		super.onDestroy();

		// Only on devices older than Honeycomb is the host asked to restore its tabs when this
		// fragment is destroyed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

			fs.restoreTabs();
		}
	}

	/**
	 * Disables every text field so the data can only be read; the logout button is left enabled.
	 */
	private void deactivateFields() {
		DebugLog.log("crash2", "deactivate");

		this.firstname.setEnabled(false);
		this.lastname.setEnabled(false);
		this.street.setEnabled(false);
		this.citycode.setEnabled(false);
		this.city.setEnabled(false);
		this.tel.setEnabled(false);
		this.mobtel.setEnabled(false);
		this.fax.setEnabled(false);
		this.homepage.setEnabled(false);

		this.country.setEnabled(false);
		this.salutation.setEnabled(false);

		this.company.setEnabled(false);
		this.vat.setEnabled(false);
		this.mail.setEnabled(false);
		this.description.setEnabled(false);
	}

	/**
	 * Setzt die Person Daten
	 */
	private void fillForm(Person person) {
		// Values are handed straight to setText, with no trimming or defaulting.
		this.tel.setText(person.getTel());
		this.mobtel.setText(person.getMobileTel());
		this.city.setText(person.getCity());
		this.citycode.setText(person.getCityId());
		this.firstname.setText(person.getFirstname());
		this.lastname.setText(person.getLastname());
		this.street.setText(person.getStreet());
		this.homepage.setText(person.getHomepage());
		this.fax.setText(person.getFax());

		this.company.setText(person.getCompanyName());
		this.vat.setText(person.getVat());
		this.mail.setText(person.getMail());
		this.description.setText(person.getCompanyDescripton());
		this.salutation.setText((person.getSalutation()));
		this.country.setText(person.getCountry());
	}

	/**
	 * Runs on the UI thread from the success Runnable. When a logout is pending,
	 * popBackStackImmediate removes this fragment at once; otherwise nothing happens.
	 */
	private void callbackSucceeded() {
		if (jumpBackAfterCallback) {
			jumpBackAfterCallback = false;
			getFragmentManager().popBackStackImmediate();
		}
	}

	/**
	 * Blendet die Tastatur beim Drücken der Eingabetaste aus
	 *
	 */
	public class CloseKeyboard implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Any other action, including IME actions that arrive without a KeyEvent, returns
			// false so the editor's default handling still runs.
			boolean handled = false;
			// Abfrage ob die Eingabetaste für das EditText verwendet wurde
			if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				// Beim Drücken der Eingabetaste wird die Tastatur über den
				// InputMethodManager
				// wieder eingefahren
				InputMethodManager in =
						(InputMethodManager) getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(v.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				handled = true;
			}
			return handled;
		}
	}

	/**
	 * Listener for Logout Btn
	 */
	public class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// In this fragment only the logout button is registered with this listener.
			if (v.equals(logoutBtn)) {
				DebugLog.log("trans", "clear");
				jumpBackAfterCallback = true;
				// The network call runs off the UI thread, and its result arrives through callback
				// rather than onPostExecute.
				new LogoutTask().execute();
			}

		}
	}

	/**
	 * LogoutTask für AsyncTask
	 */
	public class LogoutTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... views) {
			// The task itself returns nothing; the outcome is reported only through
			// callback.success or callback.failed.
			ApiAdapter.logout(callback);
			return null;
		}
	}

	/**
	 * Implementierung des Callback Interfaces
	 */
	public class UniversalCallbackImpl implements UniversalCallback {

		@Override
		public void success(String msg) {
			try {
				// An empty message shows no toast and skips callbackSucceeded, so no back
				// navigation happens. A null message throws here and is caught and printed below.
				if (msg.length() > 0) {
					// Toast and the back-stack pop need the UI thread, so they are posted there
					// from whatever thread invoked the callback.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast t =
									Toast.makeText(getActivity()
											.getApplicationContext(), msg,
											Toast.LENGTH_SHORT);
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
		public void failed(String msg) {
			try {
				// Empty and null messages are handled as in success, but a failure only shows the
				// toast and leaves jumpBackAfterCallback untouched.
				if (msg.length() > 0) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast t =
									Toast.makeText(getActivity()
											.getApplicationContext(), msg,
											Toast.LENGTH_SHORT);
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
