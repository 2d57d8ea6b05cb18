/*
 * Shows the login form, passes the entered credentials to a LoginManager and receives the outcome
 * as its LoginListener. A click on login opens a progress dialog, which loginSuccess or
 * loginFailed closes. Those callbacks therefore assume a click came first. Success closes this
 * dialog, and failure leaves it open. The register button swaps this dialog for a RegisterDialog
 * with the same context, manager and theme.
 */
package at.evterel.baudeal.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import at.evterel.baudeal.R;
import at.evterel.baudeal.util.DebugLog;

/**
 * Asks for username and password and logs in through the LoginManager. The register button
 * replaces this dialog with the RegisterDialog.
 */
public class LoginDialog extends Dialog implements LoginListener {

	private Context context;
	private LoginManager login;
	private int theme;
	/**
	 * Created on each login click and dismissed in the listener callbacks.
	 */
	private ProgressDialog pd;

	private EditText username;
	private EditText password;

	public LoginDialog(Context context, LoginManager lm, int theme) {
		super(context, theme);
		// Kept for the RegisterDialog, which needs the activity itself, not the themed context.
		this.context = context;
		this.login = lm;
		this.theme = theme;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		Typeface font = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/Cabin-Regular.ttf");

		username = (EditText) findViewById(R.id.username);
		username.setTextColor(Color.BLACK);
		username.setTypeface(font);

		password = (EditText) findViewById(R.id.password);
		password.setTextColor(Color.BLACK);
		password.setTypeface(font);

		// Same full-width button height as in the RegisterDialog.
		BitmapDrawable btn = (BitmapDrawable) getContext().getResources()
				.getDrawable(R.drawable.button_red);
		// Scales the bitmap's height to the screen width. A 400x80 bitmap on a 720 pixel wide
		// screen gives 80*720/400 = 144 pixels.
		int btnHeight = Math.round(btn.getBitmap().getHeight()
				* getContext().getResources().getDisplayMetrics().widthPixels
				/ (float) btn.getBitmap().getWidth());

		Button loginBtn = (Button) findViewById(R.id.loginBtn);
		loginBtn.getLayoutParams().height = btnHeight;
		loginBtn.setTypeface(font);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DebugLog.log("LoginDialog", "login");
				// Shown before login is called, so a manager that reports back at once still finds
				// pd set.
				pd = ProgressDialog.show(getContext(), "", "Anmeldung läuft...");
				login.login(LoginDialog.this, username.getText().toString(),
						password.getText().toString());
			}
		});

		Button registerBtn = (Button) findViewById(R.id.registerBtn);
		registerBtn.getLayoutParams().height = btnHeight;
		registerBtn.setTypeface(font);
		registerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissed first so that only one dialog shows. The new dialog gets the same
				// manager and theme.
				dismiss();
				Dialog d = new RegisterDialog(context, login, theme);
				d.setTitle("Registrieren");
				d.show();
			}
		});
	}

	@Override
	public void loginSuccess() {
		// pd is set only by the login click, so this callback relies on that click having
		// happened.
		pd.dismiss();
		showToast("Erfolgreich angemeldet");
		dismiss();
	}

	@Override
	public void loginFailed() {
		// The dialog stays open for another try.
		pd.dismiss();
		showToast("Anmeldung fehlgeschlagen. Bitte Benutzername und Passwort prüfen.");
	}

	private void showToast(String msg) {
		Toast t = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
}
