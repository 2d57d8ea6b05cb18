package at.evterel.baudeal.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import at.evterel.baudeal.R;

public class MapDialog extends Dialog {

	/**
	 * Creates a new dialog to display the marker-layer infos on map
	 * 
	 * @param context
	 * @param theme
	 */
	public MapDialog(Context context, int theme) {
		super(context, theme);

		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_dialog);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}
