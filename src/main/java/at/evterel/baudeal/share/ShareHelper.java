/*
 * Builds a two-entry dialog in which the entry index decides the route. Entry 0 hands the stored
 * fields to AngebotActivity.postToFbWall; the other sends a plain-text ACTION_SEND through the
 * system chooser.
 */
package at.evterel.baudeal.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import at.evterel.baudeal.AngebotActivity;
import at.evterel.baudeal.R;
import at.evterel.baudeal.util.DebugLog;

/**
 * Lets the user choose how to share an offer: as a post on the Facebook wall, or as a text with
 * its name and link through any app that takes one.
 */
public class ShareHelper {

	/**
	 * Set once in the constructor and read only when the user picks an entry.
	 */
	private String msg, name, picture, link, description;

	public ShareHelper(Activity activity, String msg, String name, String caption,
			String picture, String link, String description) {
		this.msg = msg;
		this.name = name;
		this.picture = picture;
		this.link = link;
		this.description = description;
	}

	/**
	 * The Facebook entry needs the AngebotActivity, which posts to the wall.
	 */
	public void share(final Activity activity) {
		CharSequence[] items = new CharSequence[] { "Facebook", "Andere Apps" };

		new AlertDialog.Builder(activity)
				.setTitle(activity.getResources().getString(R.string.share))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						DebugLog.log("share", "share with " + item);
						// share must be given an AngebotActivity, because the cast fails for any
						// other activity.
						if (item == 0) {
							((AngebotActivity) activity).postToFbWall(msg, name, picture, link,
									description);
						} else {
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_SUBJECT, name);
							// The text share carries only the name and the link, one per line;
							// msg, picture and description go to the wall post alone.
							i.putExtra(Intent.EXTRA_TEXT, name + "\n" + link);
							activity.startActivity(Intent.createChooser(i, activity
									.getResources().getString(R.string.share)));
						}
					}
				}).show();
	}
}
