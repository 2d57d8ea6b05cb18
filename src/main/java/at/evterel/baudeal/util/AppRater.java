/*
 * Keeps its state in the private preferences file apprater: a launch count, the time of the first
 * counted launch, and a flag that stops prompting. app_launched must be called once per launch. It
 * updates the count and may then show showRateDialog, whose buttons either stop prompting or
 * restart both the count and the clock.
 */
package at.evterel.baudeal.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import at.evterel.baudeal.R;

/**
 * Counts the app's launches and, after enough launches and days, asks the user to rate it.
 */
public class AppRater {

	/** Whether this build may ask for a rating; the info tab offers its rate entry only then. */
	public static boolean ALLOWED_TO_RATE = true;

	private static final String PREFS = "apprater";
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Context context) {
		if (!ALLOWED_TO_RATE)
			return;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Once the flag is set, launches are no longer counted or stamped.
		if (prefs.getBoolean("dontshowagain", false))
			return;

		SharedPreferences.Editor editor = prefs.edit();
		// The count is raised before the check, so the seventh call is the first that can prompt.
		long launches = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launches);
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		// The dialog is shown only after the new count is written. A dialog dismissed without a
		// button stores nothing, so the next launch asks again.
		editor.commit();
		DebugLog.log("rate", "launches: " + launches);

		if (launches >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		new AlertDialog.Builder(context)
				.setTitle("BauDeal bewerten")
				.setMessage("Wenn Ihnen BauDeal gefällt, nehmen Sie sich bitte einen Moment Zeit, die App zu bewerten. Vielen Dank!")
				.setPositiveButton("Bewerten", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).commit();
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(context.getString(R.string.info_rate_app_link))));
					}
				})
				.setNeutralButton("Später", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ask again after as many launches and days as the first time
						prefs.edit().putLong("launch_count", 0)
								.putLong("date_firstlaunch", System.currentTimeMillis()).commit();
					}
				})
				.setNegativeButton("Nein, danke", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).commit();
					}
				})
				.show();
	}
}
