/*
 * Collects a contact message about a named product in a dialog and passes the send click to a
 * listener supplied by the caller. The constructor stores the listener and product name. onCreate
 * builds the views, prefills the subject and starts GetProfileTask to fill in the sender name and
 * mail. getData then reads the fields into a ContactMsg, and it needs onCreate to have run first,
 * because the view fields are null before that.
 */
package at.evterel.baudeal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;

import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.models.ContactMsg;
import at.evterel.baudeal.models.Person;

public class ContactDialog extends Dialog{

	private View.OnClickListener listener;
	private Button sendBtn;
	private EditText subjectTxt;
	private CheckedTextView copyCheck;
	private String prodName = "";
	private EditText msgTxt;
	private EditText fromNameTxt;
	private EditText fromMailTxt;
	
	
	public ContactDialog(Context context, int theme, View.OnClickListener listener, final String prod_name) {
		super(context, theme);
		this.listener = listener;
		this.prodName = prod_name;
		// The context must be an Activity or this cast throws; the owner activity is needed later
		// for the display metrics in onCreate.
		setOwnerActivity ( (Activity) context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contac_dialog);
		
		subjectTxt = (EditText)findViewById(R.id.subject);
		subjectTxt.setText(getContext().getResources().getString(R.string.contact_subject_content) + " \"" + prodName + "\"");
		msgTxt = (EditText)findViewById(R.id.msg);
		fromMailTxt = (EditText)findViewById(R.id.mail);
		fromNameTxt = (EditText)findViewById(R.id.name);
		
		// Fetches the profile off the UI thread; the name and mail fields are filled only once the
		// task finishes.
		new GetProfileTask().execute();
		
		copyCheck = (CheckedTextView)findViewById(R.id.copy);
		copyCheck.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				CheckedTextView cv = (CheckedTextView)v;
				cv.toggle();
			}
		});
		
		// scale the send button's height to the screen width, keeping the drawable's aspect ratio
		DisplayMetrics metrics = new DisplayMetrics();
		// Example: a 720-pixel-wide screen and a 360-pixel-wide drawable give scale 2.0, so a
		// drawable 50 pixels tall yields a button 100 pixels tall.
		getOwnerActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int origWidth = ( (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.button_red)).getBitmap().getWidth();
		float scale = (float) metrics.widthPixels/origWidth;
		int scaledHeight = Math.round(((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.button_red)).getBitmap().getHeight() * scale);
		
		sendBtn = (Button)findViewById(R.id.sendMsgBtn);
		sendBtn.getLayoutParams().height = scaledHeight;
		// The dialog sends nothing itself; the caller's listener handles the click.
		sendBtn.setOnClickListener(listener);
	}
	
	public Button getSendBtn(){ return sendBtn; }
	public ContactMsg getData(){
		ContactMsg msg = new ContactMsg();
		msg.setSubject(subjectTxt.getText().toString());
		msg.setMsg(msgTxt.getText().toString());
		msg.setFromMail(fromMailTxt.getText().toString());
		msg.setFromName(fromNameTxt.getText().toString());
		
		// An unchecked box leaves the copy flag unset instead of setting some other value.
		if(copyCheck.isChecked())
			msg.setSendCpy("1");
		
		return msg;
	}
	
	public class GetProfileTask extends AsyncTask<Void, Void, Person>{

		@Override
		protected Person doInBackground(Void... params) {
			return ApiAdapter.getProfileData();
		}
		
		@Override
		protected void onPostExecute(Person result) {
			// A null profile leaves both fields as they are; any failure while filling them is
			// only printed.
			if(result != null){
				try {
					fromNameTxt.setText(result.getLastname() + " " + result.getFirstname());
					fromMailTxt.setText(result.getMail());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
