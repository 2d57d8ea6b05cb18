/*
 * Tries three steps in order, each only when the one before finds no activity: a viewer for the
 * PDF type, any viewer of the url, then a toast.
 */
package at.evterel.baudeal.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens a PDF on the web in a PDF viewer, else in the browser.
 */
public class PDFHandler {

	public void openPDF(String url, Activity activity) {
		DebugLog.log("pdf", "open " + url);
		Intent pdf = new Intent(Intent.ACTION_VIEW);
		pdf.setDataAndType(Uri.parse(url), "application/pdf");
		try {
			activity.startActivity(pdf);
		} catch (ActivityNotFoundException e) {
			try {
				// Without a type, any app that views the url may take it, such as a browser.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(activity, "Kein Programm zum Anzeigen des Dokuments gefunden", Toast.LENGTH_LONG).show();
			}
		}
	}
}
