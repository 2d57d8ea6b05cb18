/*
 * Shows a fixed four-entry menu of the user's own areas: personal data, offers, favorites and
 * search agent. onCreateView fills a CustomListAdapter with the four titles in that order. getView
 * tags each row with its title by position and attaches a click listener. itemClicked matches the
 * tag against the same string resources and asks the hosting activity, cast to FragmentSwitcher,
 * to open the matching screen. Clicks closer together than the delay are dropped.
 */
package at.evterel.baudeal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.evterel.baudeal.actionbarswitcher.EmptyActionBar;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.FontManager;

public class MyBaudealFragment extends Fragment {

	private Typeface font;
	private RelativeLayout view;
	private FragmentSwitcher fs;
	/**
	 * Time in milliseconds of the last accepted click; starting at zero lets the first click
	 * through.
	 */
	private long lastClicked = 0;
	/**
	 * Minimum gap in milliseconds between accepted clicks.
	 */
	private final long delay = 500;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		font = FontManager.getInstance(getActivity().getAssets()).getFont("fonts/Cabin-Regular.ttf");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fs = (FragmentSwitcher)getActivity();
		view = (RelativeLayout) inflater.inflate(R.layout.mybaudeal, container, false);
		ListView list = (ListView)view.findViewById(R.id.list);
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setDividerHeight(24);
		list.setDivider(getResources().getDrawable(R.drawable.line_shadow));
		ArrayAdapter<String> listAdapter = new CustomListAdapter(getActivity(), R.layout.list_item_mybaudeal);
		listAdapter.add(getActivity().getString(R.string.my_data));
		listAdapter.add(getActivity().getString(R.string.my_offers));
		listAdapter.add(getActivity().getString(R.string.my_fav));
		// This order must match the position checks in getView, which pick each row's tag and
		// icon.
		listAdapter.add(getActivity().getString(R.string.my_searchagent));
		
		list.setAdapter(listAdapter);
		
		return view;
	}
	
	@Override
	public void onResume() {
		DebugLog.log("MyBaudealFragment", "onResume()");
		super.onResume();
		// Each return to this screen restores the tabs and resets the action bar.
		fs.restoreTabs();
		fs.adjustActionBar(new EmptyActionBar());
	}
	
	// ignores clicks that follow the previous one within the delay
	private void itemClicked(View v, int pos){
		// Example: if the last accepted click was at 1000 ms, a click at 1300 ms is ignored (300 <
		// 500), while one at 1500 ms is accepted and becomes the new reference.
		if((System.currentTimeMillis() - lastClicked) >= delay){
			lastClicked = System.currentTimeMillis();
			// The tag set in getView is the text of a string resource, so comparing it with the
			// same resources picks the screen; a tag matching none of them does nothing.
			if(v.getTag().equals(getActivity().getString(R.string.my_data))){
				DebugLog.log("trans", "meine daten");
				fs.showMyData();
			} else if(v.getTag().equals(getActivity().getString(R.string.my_offers))){
				DebugLog.log("trans", "meine angebote");
				fs.showMyOffers();
			} else if(v.getTag().equals(getActivity().getString(R.string.my_fav))){
				DebugLog.log("trans", "favs");
				fs.showFavorites();
			} else if(v.getTag().equals(getActivity().getString(R.string.my_searchagent))){
				DebugLog.log("trans", "such");
				fs.showSearchAgent();
			}
		}
	}

	class CustomListAdapter extends ArrayAdapter<String> {
		
		public CustomListAdapter(Context context, int text_view_resource_id) {
			super(context, text_view_resource_id);
		}

		@Override
		public View getView(final int position, View convert_view, ViewGroup parent) {
			
			// Recycled rows are reused as they are; the listener, text, tag and icon below are all
			// set again, so a reused view fully takes on this position.
			if(convert_view == null){
				convert_view = getActivity().getLayoutInflater().inflate(R.layout.list_item_mybaudeal, null);
			}
			
			convert_view.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The position is captured for each call, but itemClicked decides by the
					// view's tag, not by position.
					itemClicked(v, position);
				}
			});
			
			TextView tv = (TextView) convert_view.findViewById(R.id.title);
			tv.setText(getItem(position));
			tv.setTypeface(font);
			
			ImageView img = (ImageView) convert_view.findViewById(R.id.imageView);
			// Only positions 0 to 3 get a tag and an icon, matching the four entries added in
			// onCreateView.
			if(position == 0){
				convert_view.setTag(getActivity().getString(R.string.my_data));
				img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.meinedaten));
			} else if(position == 1){
				convert_view.setTag(getActivity().getString(R.string.my_offers));	
				img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.meineangebote));
			} else if(position == 2){
				convert_view.setTag(getActivity().getString(R.string.my_fav));
				img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.fav));
			} else if(position == 3){
				convert_view.setTag(getActivity().getString(R.string.my_searchagent));
				img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.suche));
			}
			
			
			return convert_view;
		}
	}
}
