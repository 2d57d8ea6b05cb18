/*
 * Shows the user's saved search items. On creation, LoadData downloads them in the background into
 * the private file search.json. productsLoaded then parses that file on the UI thread, using the
 * fresh copy or an older one, and fills the list through SearchListAdapter or shows a placeholder
 * text. A tap on a row records that item with SearchAgentContext as needing an update and opens
 * the editor through FragmentSwitcher. The add button opens the editor with null instead.
 */
package at.evterel.baudeal.searchagent;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import at.evterel.baudeal.FragmentSwitcher;
import at.evterel.baudeal.R;
import at.evterel.baudeal.actionbarswitcher.EmptyActionBar;
import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.models.SearchItem;
import at.evterel.baudeal.parser.JsonSearchItemParser;
import at.evterel.baudeal.util.DebugLog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SearchAgentFragment extends Fragment {

	private RelativeLayout view;
	private Typeface font;
	private Button addBtn;
	private ListView list;
	private ArrayAdapter<SearchItem> listAdapter;
	private FragmentSwitcher fs;
	private SearchAgentContext sac;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The host activity must implement both FragmentSwitcher and SearchAgentContext, or these
		// casts throw ClassCastException.
		fs = (FragmentSwitcher) getActivity();
		sac = (SearchAgentContext) getActivity();
		
		view = (RelativeLayout) inflater.inflate(R.layout.searchagent,
				container, false);
		font = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Cabin-Regular.ttf");

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The button height follows the drawable's aspect ratio scaled to the screen width, the
        // same sizing the editor uses.
        int btnWidth = ((BitmapDrawable)getResources().getDrawable(R.drawable.button_red)).getBitmap().getWidth();
        float scale = metrics.widthPixels/ (float)btnWidth;
        int btnHeight = Math.round(((BitmapDrawable)getResources().getDrawable(R.drawable.button_red)).getBitmap().getHeight() * scale);
        addBtn = (Button) view.findViewById(R.id.searchBtn);
        addBtn.getLayoutParams().height = btnHeight;
        addBtn.setTypeface(font);
        addBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // add search
            	fs.showAddSearchItem(null);
            }
        });

		TextView tv = (TextView) view.findViewById(R.id.textView);
		tv.setTypeface(font);

		list = (ListView) view.findViewById(R.id.searchList);
		// The 14 px gap between rows shows the line_shadow drawable.
		list.setDividerHeight(14);
		list.setDivider(getResources().getDrawable(R.drawable.line_shadow));

		// The download runs each time the view is created, and the list is filled only after the
		// task finishes.
		new LoadData().execute();

		return view;
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Resets the action bar each time this screen comes back to the front.
		fs.adjustActionBar(new EmptyActionBar());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// On versions below Honeycomb (API 11), the tabs are restored when this screen is
		// destroyed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			fs.restoreTabs();
		}
	}

	/**
	 * p is a row position. The adapter holds searchList's items in order, so the same p is used to
	 * look up the item in the list given to setSearchItems.
	 */
	private void itemClicked(View v, int p) {
		
		SearchItem update = listAdapter.getItem(p);
		sac.setNeedsUpdate(update);
		SearchItem si = sac.getSearchItems().get(p);
		fs.showAddSearchItem(si);
	}

	/**
	 * Reads whatever search.json holds, whether the download just written or a copy left by an
	 * earlier run. If the file is missing, the stack trace is printed and parsing is skipped.
	 */
	private void productsLoaded() {

		JsonSearchItemParser searchItemParser = new JsonSearchItemParser();

		try {
			searchItemParser.parse(getActivity().openFileInput(
					"search.json"));

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}

		List<SearchItem> searchList = searchItemParser.getList();

		if (searchList.size() > 0) {

			listAdapter = new SearchListAdapter(getActivity(),
					font, new SearchListClickObserver(),
					R.layout.list_item_searchagent);
			// Stores the list in the activity so that itemClicked can later look items up by row
			// position.
			sac.setSearchItems(searchList);
			
			for (SearchItem tmp : searchList) {

				listAdapter.add(tmp);
			}

			list.setAdapter(listAdapter);

			DebugLog.log("trans", "all loaded!!!");
		} else {
			// This local font shadows the field but loads the same asset.
			Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
					"fonts/Cabin-Regular.ttf");

			TextView noProds = new TextView(getActivity());
            noProds.setLayoutParams(new LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT));
            ((LayoutParams) noProds.getLayoutParams())
                    .addRule(RelativeLayout.CENTER_IN_PARENT);
            noProds.setGravity(Gravity.CENTER);
            noProds.setPadding(20, 20, 20, 20);
            noProds.setTypeface(font);
            noProds.setTextColor(Color.BLACK);
            noProds.setTextSize(18f);
            noProds.setText(getResources().getString(
                    R.string.no_searchterms_yet));
            // When nothing was loaded, a centred message is added over the layout instead of
            // filling the list.
            view.addView(noProds);
		}
	}

	private class LoadData extends AsyncTask<Void, Void, Void> {

		// Taken at the start, as the fragment has no activity once the user has left it.
		private final Context context = getActivity().getApplicationContext();

		@Override
		public Void doInBackground(Void... params) {

			try {
				String response = ApiAdapter.getSearchItems();
				FileOutputStream fos = context.openFileOutput(
						"search.json", Context.MODE_PRIVATE);
				try {
					// The full response replaces the previous cache file, because MODE_PRIVATE
					// overwrites rather than appends.
					fos.write(response.getBytes());
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				// DOesnt matter if this fails --> old data will be loaded

				DebugLog.log("load", e.getMessage());
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void e) {
			// Runs on the UI thread even when the download failed, so views can be built from
			// whatever cache exists; not once the user has left the screen.
			if (getActivity() != null) {
				productsLoaded();
			}
		}
	}

	/**
	 * Callback given to SearchListAdapter; it passes the tapped row's position on to itemClicked.
	 */
	public class SearchListClickObserver {

		public void clicked(View v, int pos) {

			itemClicked(v, pos);
		}
	}
}
