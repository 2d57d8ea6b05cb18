/*
 * Shows a registration form in a dialog and turns its input into an account, then logs the user
 * in. onCreate builds the fields, spinners and buttons; the register button checks that both
 * passwords match, then register copies the input into the shared Person with readInput and sends
 * it through ApiAdapter.register on a background task. A successful result starts
 * LoginManager.login with this dialog as its listener, and loginSuccess or loginFailed then closes
 * the progress dialog and the form. A failed result shows the message and leaves the form open.
 * The progress dialog is created in register and dismissed on every one of these outcomes, so
 * register must run before any of them.
 */
package at.evterel.baudeal.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.evterel.baudeal.R;
import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.models.Country;
import at.evterel.baudeal.models.Person;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.UniversalCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements LoginListener so LoginManager can report the login that follows a successful
 * registration back to this dialog.
 */
public class RegisterDialog extends Dialog implements
        LoginListener {

	private ScrollView view;
	/**
	 * Created once per dialog and reused on each register attempt; readInput only overwrites
	 * fields that have input, so values from an earlier attempt remain when a field is later left
	 * empty.
	 */
	private Person pers = new Person();
	private UniversalCallback callback;
	private LoginManager login;
	/**
	 * Assigned in register and dismissed by loginSuccess, loginFailed or the failed callback; it
	 * is null until the first register call.
	 */
	private ProgressDialog pd;
	private Typeface font = null;

	private EditText username;
	private EditText email;
	private EditText password;
	private EditText repeatPassword;
	private EditText firstname;
	private EditText lastname;
	private EditText street;
	private EditText citycode;
	private EditText city;
	private EditText fax;
	private EditText mobtel;
	private EditText tel;
	private EditText homepage;

	private Spinner country;
	private Spinner salutation;
	private Spinner title;

	private Button clearBtn;
	private Button registerBtn;

	private CheckedTextView addressCheck;

	public RegisterDialog(Context context, LoginManager lm, int theme) {
		super(context, theme);

		// The cast requires an Activity context; getOwnerActivity is needed later for display
		// metrics and runOnUiThread.
		setOwnerActivity((Activity) context);

		login = lm;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		callback = new UniversalCallbackImpl();

		setContentView(R.layout.register);

		font = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/Cabin-Regular.ttf");

		view = (ScrollView) findViewById(R.id.container);

		// A single listener instance is shared by every text field, since it keeps no state.
		CloseKeyboard close = new CloseKeyboard();

		username = (EditText) view.findViewById(R.id.username);
		username.setOnEditorActionListener(close);
		username.setTextColor(Color.BLACK);
		username.setTypeface(font);

		email = (EditText) view.findViewById(R.id.email);
		email.setOnEditorActionListener(close);
		email.setTextColor(Color.BLACK);
		email.setTypeface(font);

		password = (EditText) view.findViewById(R.id.password);
		password.setOnEditorActionListener(close);
		password.setTextColor(Color.BLACK);
		password.setTypeface(font);

		repeatPassword = (EditText) view.findViewById(R.id.repeatPassword);
		repeatPassword.setOnEditorActionListener(close);
		repeatPassword.setTextColor(Color.BLACK);
		repeatPassword.setTypeface(font);

		firstname = (EditText) view.findViewById(R.id.price_from);
		firstname.setOnEditorActionListener(close);
		firstname.setTextColor(Color.BLACK);
		firstname.setTypeface(font);

		lastname = (EditText) view.findViewById(R.id.lastName);
		lastname.setOnEditorActionListener(close);
		lastname.setTextColor(Color.BLACK);
		lastname.setTypeface(font);

		street = (EditText) view.findViewById(R.id.price_upto);
		street.setOnEditorActionListener(close);
		street.setTextColor(Color.BLACK);
		street.setTypeface(font);

		citycode = (EditText) view.findViewById(R.id.cityID);
		citycode.setOnEditorActionListener(close);
		citycode.setTextColor(Color.BLACK);
		citycode.setTypeface(font);

		city = (EditText) view.findViewById(R.id.city);
		city.setOnEditorActionListener(close);
		city.setTextColor(Color.BLACK);
		city.setTypeface(font);

		tel = (EditText) view.findViewById(R.id.tel);
		tel.setOnEditorActionListener(close);
		tel.setTextColor(Color.BLACK);
		tel.setTypeface(font);

		mobtel = (EditText) view.findViewById(R.id.mobTel);
		mobtel.setOnEditorActionListener(close);
		mobtel.setTextColor(Color.BLACK);
		mobtel.setTypeface(font);

		fax = (EditText) view.findViewById(R.id.fax);
		fax.setOnEditorActionListener(close);
		fax.setTextColor(Color.BLACK);
		fax.setTypeface(font);

		homepage = (EditText) view.findViewById(R.id.homepage);
		homepage.setOnEditorActionListener(close);
		homepage.setTextColor(Color.BLACK);
		homepage.setTypeface(font);

		// Stretches the buttons to full screen width while keeping the bitmap's aspect ratio:
		// scale = screen width / bitmap width, height = bitmap height * scale. For a 200x50 bitmap
		// on an 800 px wide screen, scale is 4.0 and the height is 200.
		DisplayMetrics metrics = new DisplayMetrics();
		getOwnerActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		int btnWidth = ((BitmapDrawable) getContext().getResources()
				.getDrawable(R.drawable.button_red)).getBitmap().getWidth();
		float scale = metrics.widthPixels / (float) btnWidth;
		int btnHeight = Math.round(((BitmapDrawable) getContext()
				.getResources().getDrawable(R.drawable.button_red)).getBitmap()
				.getHeight() * scale);

		registerBtn = (Button) view.findViewById(R.id.registerBtn);
		registerBtn.getLayoutParams().height = btnHeight;
		registerBtn.setTypeface(font);
		registerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only the two passwords are compared here; two empty passwords are equal and
				// still lead to register.
				if (password
						.getText()
						.toString()
						.equals(repeatPassword.getText()
								.toString())) {
					register();
				} else {
					new AlertDialog.Builder(getContext())
							.setTitle(
									getContext().getResources().getString(
											R.string.mydata_register_error_popup_title))
							.setMessage(
									getContext().getResources().getString(
											R.string.mydata_passwords_dont_match))
							.setPositiveButton(
									getContext().getResources().getString(
											R.string.btn_ok),
									new DialogInterface.OnClickListener() {
										// Empty on purpose: the button only has to close the alert
										// so the user can correct the passwords.
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
				}
			}
		});

		clearBtn = (Button) view.findViewById(R.id.clearBtn);
		clearBtn.getLayoutParams().height = btnHeight;
		clearBtn.setTypeface(font);
		clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearFields();
			}
		});

		country = (Spinner) view.findViewById(R.id.countrySpinner);

		// Index 0 holds a prompt, not a country; readInput skips position 0, so no country is sent
		// while the prompt is selected.
		List<String> countryArray = new ArrayList<String>();
		countryArray.add(getContext().getResources().getString(
                R.string.choose_country));
		countryArray.addAll(Country.getAllCountries());

		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(
				getContext(), R.layout.spinner, countryArray);
		countryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		country.setAdapter(countryAdapter);

		salutation = (Spinner) view.findViewById(R.id.andredeSpinner);

		// Unlike the country and title spinners, this one has no prompt entry, so a real
		// salutation is always selected and always sent.
		List<String> salutationArray = new ArrayList<String>();
		salutationArray.add(getContext().getResources().getString(
                R.string.choose_form_male));
		salutationArray.add(getContext().getResources().getString(
                R.string.choose_form_female));

		ArrayAdapter<String> salutationAdapter = new ArrayAdapter<String>(
				getContext(), R.layout.spinner, salutationArray);
		salutationAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		salutation.setAdapter(salutationAdapter);

		title = (Spinner) view.findViewById(R.id.titleSpinner);

		// The title list also starts with a prompt at index 0, which readInput treats as no title.
		List<String> titleArray = new ArrayList<String>();
		titleArray.add(getContext().getResources().getString(R.string
                .choose_title));
		titleArray.add(getContext().getResources().getString(R.string
                .choose_title1));
		titleArray.add(getContext().getResources().getString(R.string
                .choose_title2));
		titleArray.add(getContext().getResources().getString(R.string
                .choose_title3));
		titleArray.add(getContext().getResources().getString(R.string
                .choose_title4));

		ArrayAdapter<String> titleAdapter = new ArrayAdapter<String>(
				getContext(), R.layout.spinner, titleArray);
		titleAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		title.setAdapter(titleAdapter);

		// The images next to the spinners open the matching spinner's dropdown, as if the spinner
		// itself had been tapped.
		ImageView countryClick = (ImageView) view.findViewById(R.id.countryClick);
		countryClick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				country.performClick();
			}
		});

		ImageView salutationClick = (ImageView) view.findViewById(R.id.anredeClick);
		salutationClick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				salutation.performClick();
			}
		});

		ImageView titleClick = (ImageView) view.findViewById(R.id.titleClick);
		titleClick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				title.performClick();
			}
		});

		addressCheck = (CheckedTextView) view.findViewById(R.id.showaddress);
		// The click toggles the check mark; readInput sends its state as the show-address flag.
		addressCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((CheckedTextView) v).toggle();
			}
		});
	}

	/**
	 * The progress dialog appears first, and readInput runs here on the UI thread because it reads
	 * the views; only the network call moves to the background task.
	 */
	private void register() {
		pd = ProgressDialog.show(this.getContext(), "",
				getContext().getResources().getString(R.string.do_register));
		readInput();

		new RegisterTask().execute();
	}

	/**
	 * Resets the form to its start state; setSelection(0) brings back the prompt for country and
	 * title but selects the first real salutation.
	 */
	private void clearFields() {
		username.setText("");
		email.setText("");
		password.setText("");
		repeatPassword.setText("");
		firstname.setText("");
		lastname.setText("");
		street.setText("");
		citycode.setText("");
		city.setText("");
		tel.setText("");
		mobtel.setText("");
		fax.setText("");
		homepage.setText("");

		country.setSelection(0);
		salutation.setSelection(0);
		title.setSelection(0);
		addressCheck.setChecked(false);

		username.requestFocus();
	}

	/**
	 * Copies the form into pers; empty text fields are skipped, so the matching Person fields keep
	 * their previous values.
	 */
	private void readInput() {
		DebugLog.log("RegisterDialog", "read input");
		if (username.getText().toString().length() > 0)
			pers.setUsername(username.getText().toString());

		if (email.getText().toString().length() > 0)
			pers.setEmail(email.getText().toString());

		if (password.getText().toString().length() > 0)
			pers.setPassword(password.getText().toString());

		if (tel.getText().toString().length() > 0)
			pers.setTel(tel.getText().toString());

		if (city.getText().toString().length() > 0)
			pers.setCity(city.getText().toString());

		// find accepts any text that contains at least one digit, and the whole text is stored:
		// "A-1010" is set as the city id, while "Wien" is not set.
		Pattern VALID_CITYID_ADDRESS_REGEX = Pattern.compile("[0-9]+",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = VALID_CITYID_ADDRESS_REGEX.matcher(citycode
                .getText().toString());

		if (matcher.find()) {
			pers.setCityId(citycode.getText().toString());
        }

		if (firstname.getText().toString().length() > 0) {
            pers.setFirstname(firstname.getText().toString());
        }

		if (lastname.getText().toString().length() > 0) {
            pers.setLastname(lastname.getText().toString());
        }

		if (street.getText().toString().length() > 0) {
            pers.setStreet(street.getText().toString());
        }

		if (homepage.getText().toString().length() > 0) {
            pers.setHomepage(homepage.getText().toString());
        }

		if (fax.getText().toString().length() > 0) {
            pers.setFax(fax.getText().toString());
        }

		if (mobtel.getText().toString().length() > 0) {
            pers.setMobileTel(mobtel.getText().toString());
        }

		if (title.getSelectedItemPosition() > 0) {
            pers.setTitle(title.getSelectedItem().toString());
		}

		if (country.getSelectedItemPosition() > 0) {
			pers.setCountry(country.getSelectedItem().toString());
        }

		// Always set, since the salutation spinner has no prompt position to skip.
		pers.setSalutation(salutation.getSelectedItem().toString());
		pers.setShowAddress(addressCheck.isChecked());
	}

	/**
	 * Called by LoginManager once the login after registration succeeds; it closes the progress
	 * dialog, shows a centred toast and closes the form. Exceptions from these steps are caught
	 * and ignored.
	 */
	@Override
	public void loginSuccess() {
		try {
			pd.dismiss();
			Toast t = Toast.makeText(getContext(),
                    getContext().getResources().getString(
                            R.string.register_success), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();

			dismiss();
		} catch (Exception e) {

		}
	}

	/**
	 * Called when that login fails; like loginSuccess it closes both the progress dialog and the
	 * form, showing the register_failed text.
	 */
	@Override
	public void loginFailed() {
		try {
			pd.dismiss();
			Toast t = Toast.makeText(getContext(),
                    getContext().getResources().getString(
                            R.string.register_failed), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();

			dismiss();
		} catch (Exception e) {

		}
	}

	/**
	 * Runs the blocking ApiAdapter.register call off the UI thread with the shared pers and
	 * callback; it returns nothing, since the outcome is delivered only through the callback.
	 */
	public class RegisterTask extends
			AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ApiAdapter.register(pers, callback);
			return null;
		}
	}

	/**
	 * Hides the soft keyboard when Enter is pressed in any form field.
	 */
	public class CloseKeyboard implements
			TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Editor actions sent without a key event pass null here and are left unhandled
			// (false), so the system's default action still runs.
			if (event != null) {

				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager in = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(v.getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					handled = true;
				}
			}
			return handled;
		}
	}

	/**
	 * Receives the result of ApiAdapter.register and either continues with login or reports the
	 * error.
	 */
	public class UniversalCallbackImpl implements UniversalCallback {

		@Override
		public void success(String msg) {
			// Logs in with the username and password just registered, passing this dialog as the
			// listener so loginSuccess or loginFailed completes the flow.
			login.login(RegisterDialog.this, pers.getUsername(), pers.getPassword());
		}

		@Override
		public void failed(final String msg) {
			try {
				// Posts to the owner activity's UI thread, because dismissing pd and showing an
				// AlertDialog must happen there.
				getOwnerActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						pd.dismiss();
						
						// Shows the server's message as-is and keeps the form open, so the user
						// can change the input and register again.
						new AlertDialog.Builder(getContext())
								.setTitle(
										getContext().getResources().getString(
												R.string.mydata_register_error_popup_title))
								.setMessage(msg)
								.setPositiveButton(
										getContext().getResources().getString(
												R.string.btn_ok),
										new DialogInterface.OnClickListener() {


											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).show();
					}
				});

			} catch (Exception e) {
				// The exception is only printed; in that case the progress dialog is not
				// dismissed.
				e.printStackTrace();
			}
		}
	}
}
