/*
 * Shows the user's personal profile as an editable form with country, title and salutation
 * spinners and a show-address checkbox, and lets the user save changes or log out. onCreateView
 * sets up the spinner adapters before fillForm, so that the Person's values can be matched to
 * adapter entries. Later, readInput writes non-empty inputs back into that same Person object.
 * Save and logout each start a background task that calls ApiAdapter with the callback created in
 * onResume, and the callback shows the server message as a centred toast on the UI thread. Only a
 * successful logout pops this fragment off the back stack. The host activity must implement
 * FragmentSwitcher.
 */
package at.evterel.baudeal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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

import at.evterel.baudeal.actionbarswitcher.EmptyActionBar;
import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.models.Country;
import at.evterel.baudeal.models.Person;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.FontManager;
import at.evterel.baudeal.util.UniversalCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment zur Anzeige der MyData 
 */
public class MyDataFragment extends Fragment{
	
	/**
	 * For country and title, adapter index 0 holds a choose placeholder; salutation has no
	 * placeholder.
	 */
	private Spinner country;
	private Spinner salutation;
	private Spinner title;
	
	private Button logoutBtn;
	private Button updateBtn;
	
	private ScrollView view;
	
	/**
	 * The same instance is filled into the form, edited in place by readInput and sent by
	 * UpdateDataTask; it starts empty if setProfileData is never called.
	 */
	private Person pers=new Person();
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
	
	private CheckedTextView addressCheck;
	
	private boolean jumpBackAfterCallback = false;
	
	private Typeface font;
	
	private FragmentSwitcher fs;
	
	/**
	 * Setzt Profildaten
	 */
	public void setProfileData(Person person){
		// Keeps the caller's object by reference, so the edits readInput makes later also show up
		// in it. Call this before onCreateView for the data to appear in the form.
		this.pers=person;
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		font = FontManager.getInstance(getActivity().getAssets()).getFont("fonts/Cabin-Regular.ttf");

	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The cast throws ClassCastException if the host does not implement FragmentSwitcher;
		// onResume and onDestroy rely on this reference.
		fs = (FragmentSwitcher) getActivity();
		
		view=(ScrollView) inflater.inflate(R.layout.mydata, container, false);
		
		CloseKeyboard close=new CloseKeyboard();
		ClickListener click=new ClickListener();
		
		firstname = (EditText)view.findViewById(R.id.price_from);
		firstname.setOnEditorActionListener(close);
		firstname.setTextColor(Color.BLACK);
		firstname.setTypeface(font);
		
		lastname = (EditText)view.findViewById(R.id.lastName);
		lastname.setOnEditorActionListener(close);
		lastname.setTextColor(Color.BLACK);
		lastname.setTypeface(font);
		
		street = (EditText)view.findViewById(R.id.price_upto);
		street.setOnEditorActionListener(close);
		street.setTextColor(Color.BLACK);
		street.setTypeface(font);
		
		citycode = (EditText)view.findViewById(R.id.cityID);
		citycode.setOnEditorActionListener(close);
		citycode.setTextColor(Color.BLACK);
		citycode.setTypeface(font);
		
		city = (EditText)view.findViewById(R.id.city);
		city.setOnEditorActionListener(close);
		city.setTextColor(Color.BLACK);
		city.setTypeface(font);
		
		tel= (EditText)view.findViewById(R.id.tel);
		tel.setOnEditorActionListener(close);
		tel.setTextColor(Color.BLACK);
		tel.setTypeface(font);
		
		mobtel= (EditText)view.findViewById(R.id.mobTel);
		mobtel.setOnEditorActionListener(close);
		mobtel.setTextColor(Color.BLACK);
		mobtel.setTypeface(font);
		
		fax= (EditText)view.findViewById(R.id.fax);
		fax.setOnEditorActionListener(close);
		fax.setTextColor(Color.BLACK);
		fax.setTypeface(font);
		
		homepage= (EditText)view.findViewById(R.id.homepage);
		homepage.setOnEditorActionListener(close);
		homepage.setTextColor(Color.BLACK);
		homepage.setTypeface(font);
		
		DisplayMetrics metrics = new DisplayMetrics();
		
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Pixel size of the red button bitmap as loaded for the current screen density.
		int btnWidth=(((BitmapDrawable) getResources().getDrawable(R.drawable.button_red)).getBitmap()).getWidth();
		// Example: a 400 px wide bitmap on a 1080 px wide screen gives a scale of 2.7, so a 60 px
		// tall bitmap yields a btnHeight of round(162.0), which is 162.
		float scale=metrics.widthPixels/ (float)btnWidth;
		int btnHeight=Math.round((((BitmapDrawable) getResources().getDrawable(R.drawable.button_red)).getBitmap()).getHeight()*scale);
		
		logoutBtn=(Button) view.findViewById(R.id.logoutBtn);
		// Only the height is overridden, and both buttons get the same scaled height.
		logoutBtn.getLayoutParams().height = btnHeight;
		logoutBtn.setTypeface(font);
		logoutBtn.setOnClickListener(click);
		
		updateBtn=(Button) view.findViewById(R.id.saveBtn);
		updateBtn.getLayoutParams().height = btnHeight;
		updateBtn.setOnClickListener(click);
		updateBtn.setTypeface(font);
		
		
		country = (Spinner) view.findViewById(R.id.countrySpinner);
		// The placeholder goes first, so selected position 0 means no country has been chosen.
		List<String> countryArray =  new ArrayList<String>();
		countryArray.add(getActivity().getResources().getString(R.string.choose_country));
		countryArray.addAll(Country.getAllCountries());
		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner, countryArray);
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		country.setAdapter(countryAdapter);
		
		salutation = (Spinner) view.findViewById(R.id.andredeSpinner);
		List<String> salutationArray =  new ArrayList<String>();
		// There is no placeholder here, so the first salutation starts out selected and readInput
		// always stores whichever one is selected.
		salutationArray.add(getActivity().getResources().getString(R.string.choose_form_male));
		salutationArray.add(getActivity().getResources().getString(R.string.choose_form_female));
		ArrayAdapter<String> salutationAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner, salutationArray);
		salutationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		salutation.setAdapter(salutationAdapter);
		
		title = (Spinner) view.findViewById(R.id.titleSpinner);
		List<String> titleArray =  new ArrayList<String>();
		// The placeholder sits at index 0, followed by four title entries.
		titleArray.add(getActivity().getResources().getString(R.string.choose_title));
		titleArray.add(getActivity().getResources().getString(R.string.choose_title1));
		titleArray.add(getActivity().getResources().getString(R.string.choose_title2));
		titleArray.add(getActivity().getResources().getString(R.string.choose_title3));
		titleArray.add(getActivity().getResources().getString(R.string.choose_title4));
		ArrayAdapter<String> titleAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner, titleArray);
		titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		title.setAdapter(titleAdapter);
		
		// The image is a second tap target that opens the spinner's dropdown through performClick;
		// the two images below do the same for their spinners.
		ImageView countryClick = (ImageView)view.findViewById(R.id.countryClick);
		countryClick.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {	
				country.performClick();	
			}
		});
		
		ImageView salutationClick = (ImageView)view.findViewById(R.id.anredeClick);
		salutationClick.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {	
				salutation.performClick();
			}
		});
		
		ImageView titleClick = (ImageView)view.findViewById(R.id.titleClick);
		titleClick.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {	
				title.performClick();
			}
		});
		
		addressCheck = (CheckedTextView)view.findViewById(R.id.showaddress);
		// CheckedTextView does not toggle itself on click, so this listener flips it; readInput
		// later reads isChecked.
		addressCheck.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				((CheckedTextView) v).toggle();
			}
		});
		
		
		// Must run after the adapters are set, because fillForm searches their entries to choose
		// each selection.
		fillForm(pers);
		
		return view;
	}
	
	public void onResume(){
		super.onResume();
		
		fs.adjustActionBar(new EmptyActionBar());
		callback = new UniversalCallbackImpl();
	}
	
	public void onDestroy(){
		super.onDestroy(); 
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

			fs.restoreTabs();
		}
	}
	
	/**
	 * Update Daten
	 */
	private void changeData(){
		// readInput returns the fragment's own Person, so the task sends the object the form has
		// just updated.
		Person p=readInput();
		
		new UpdateDataTask(p).execute();
	}
	
	/**
	 * Setzt die Person Daten
	 */
	private void fillForm(Person person){
		this.tel.setText(person.getTel());
		this.mobtel.setText(person.getMobileTel());
		this.city.setText(person.getCity());
		this.citycode.setText(person.getCityId());
		this.firstname.setText(person.getFirstname());
		this.lastname.setText(person.getLastname());
		this.street.setText(person.getStreet());
		this.homepage.setText(person.getHomepage());
		this.fax.setText(person.getFax());
		this.addressCheck.setChecked(person.isShowAddress());
		
		String countryStr = person.getCountry();
		// Linear search by exact string equality. If no entry matches, including when the Person's
		// value is null, the spinner keeps its current selection, which is index 0 on a fresh
		// view.
		for(int i=0;i<country.getAdapter().getCount();i++){
			if(((String)country.getAdapter().getItem(i)).equals(countryStr)){
				country.setSelection(i);
				break;
			}
		}
		
		String titleStr = person.getTitle();
		for(int i=0;i<title.getAdapter().getCount();i++){
			if(((String)title.getAdapter().getItem(i)).equals(titleStr)){
				title.setSelection(i);
				break;
			}
		}
		
		// On a miss the first salutation stays selected, and readInput will then write that entry
		// back into the Person.
		String salutationStr = person.getSalutation();
		for(int i=0;i<salutation.getAdapter().getCount();i++){
			if(((String)salutation.getAdapter().getItem(i)).equals(salutationStr)){
				salutation.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Liest Inhalte aus Feldern und schreibt sie auf Person
	 */
	private Person readInput(){
		// Empty fields are skipped, so clearing a field keeps the old value in pers instead of
		// blanking it.
		if(tel.getText().toString().length()>0){
			pers.setTel(tel.getText().toString());
		}
		if(city.getText().toString().length()>0){
			pers.setCity(city.getText().toString());
		}
		
		//check if cityID contains digits
		Pattern VALID_CITYID_ADDRESS_REGEX = Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = VALID_CITYID_ADDRESS_REGEX.matcher(citycode.getText().toString());
		if(matcher.find()){
			pers.setCityId(citycode.getText().toString());
		}
		
		if(firstname.getText().toString().length()>0){
			pers.setFirstname(firstname.getText().toString());
		}
		if(lastname.getText().toString().length()>0){
			pers.setLastname(lastname.getText().toString());
		}
		if(street.getText().toString().length()>0){
			pers.setStreet(street.getText().toString());
		}
		if(homepage.getText().toString().length()>0){
			pers.setHomepage(homepage.getText().toString());
		}
		if(fax.getText().toString().length()>0){
			pers.setFax(fax.getText().toString());
		}
		if(mobtel.getText().toString().length()>0){
			pers.setMobileTel(mobtel.getText().toString());
		}
		// Position 0 is the placeholder, so only a real choice overwrites the stored title; the
		// country check below works the same way.
		if(title.getSelectedItemPosition()>0){
			pers.setTitle(title.getSelectedItem().toString());
		}
		if(country.getSelectedItemPosition()>0){
			pers.setCountry(country.getSelectedItem().toString());
		}
		
		// Written unconditionally, because the salutation spinner has no placeholder entry.
		pers.setSalutation(salutation.getSelectedItem().toString());
		
		pers.setShowAddress(addressCheck.isChecked());
		
		
		// Returns the mutated field itself, not a copy.
		return pers;
	}
	
	/**
	 * Runs on the UI thread from the success Runnable and pops the fragment only while a logout is
	 * pending.
	 */
	private void callbackSucceeded(){
		if(jumpBackAfterCallback){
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
            boolean handled = false;
            //Abfrage ob die Eingabetaste für das EditText verwendet wurde 
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            	//Beim Drücken der Eingabetaste wird die Tastatur über den InputMethodManager
            	//wieder eingefahren
    		    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    		    in.hideSoftInputFromWindow(v.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                handled = true;
            }
            return handled;
        }
    }
	
	/**
	 * Listener for Logout and Save Btn
	 */
	public class ClickListener implements View.OnClickListener {
        
        @Override
        public void onClick(View v) {
            
            if(v.equals(logoutBtn)){
            	DebugLog.log("trans", "clear");
            	
            	// Only logout sets the flag, and a failed logout clears it. A successful update
            	// shows its toast and stays on this screen.
            	jumpBackAfterCallback = true;
            	// The result comes back through callback on a background-invoked method, not
            	// through onPostExecute.
            	new LogoutTask().execute();
            }else if(v.equals(updateBtn)){
            	changeData();
            }
           
        }
    }
	
	/**
	 * LogoutTask für AsyncTask
	 */
	public class LogoutTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... views) {
			// The outcome is reported only through callback.success or callback.failed.
			ApiAdapter.logout(callback);
			return null;
		}
	}
	
	/**
	 * Implementierung des Callback Interfaces
	 */
	public class UniversalCallbackImpl implements UniversalCallback{

		@Override
		public void success(String msg) {
			try{ 
				// An empty message shows no toast and skips callbackSucceeded; a null message
				// throws here and is caught and printed below.
				if(msg.length()>0){
				    // Toast and the back-stack pop need the UI thread, so they are posted there
				    // from whatever thread invoked the callback.
				    getActivity().runOnUiThread(new Runnable() {
				        public void run() {
				            Toast t=Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
				            t.setGravity(Gravity.CENTER, 0, 0);
				            t.show();
				            
				            callbackSucceeded();
				        }
				    });
				}
					
			} catch (Exception e){
				e.printStackTrace();
  			}
		}

		@Override
		public void failed(String msg) {
			try{ 
				if(msg.length()>0){
				    getActivity().runOnUiThread(new Runnable() {
				        public void run() {
				            Toast t=Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
				            t.setGravity(Gravity.CENTER, 0, 0);
				            t.show();
				            
				            // Without this, a later success message, such as one from a save,
				            // would still find the flag set and pop the back stack.
				            jumpBackAfterCallback = false;
				        }
				    });
				}
					
			} catch (Exception e){
				e.printStackTrace();
  			}
		}	
	}
	
	/**
	 * UpdateDataTask für AsyncTask
	 */
	public class UpdateDataTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Set at construction; when built by changeData, this is the same object as the fragment's
		 * pers.
		 */
		private Person p;
		
		public UpdateDataTask(Person p){
			this.p=p;
		}


		@Override
		protected Void doInBackground(Void... views) {
			// Runs off the UI thread and passes callback as the field holds it at this moment.
			ApiAdapter.updateProfileData(p, callback);

			return null;
		}	
	}
	
}
