/*
 * Info tab listing the imprint, the terms and the FAQ, plus a rate-app entry when
 * AppRater.ALLOWED_TO_RATE is set. Each row is tagged with its label string. A tap matches the tag
 * against the labels and either opens the linked PDF through PDFHandler or sends a view intent to
 * the rating link. The hosting activity must be a FragmentSwitcher, which onResume uses to restore
 * the tabs and clear the action bar.
 */
package at.evterel.baudeal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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
import at.evterel.baudeal.util.AppRater;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.FontManager;
import at.evterel.baudeal.util.PDFHandler;

public class Tab3Fragment extends Fragment{

	private RelativeLayout view;
	private PDFHandler pdf;
	private FragmentSwitcher fs;
	private Typeface font;


	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		DebugLog.log("heap", "tab3 on create");
		DebugLog.logHeap(this.getClass());

		// The cast throws ClassCastException if the hosting activity is not a FragmentSwitcher.
		fs = (FragmentSwitcher)getActivity(); 
		// Loaded once here and applied to the title of every row.
		font = FontManager.getInstance(getActivity().getAssets()).getFont("fonts/Cabin-Regular.ttf");
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		DebugLog.log("heap", "tab3 onCreateView start");
		DebugLog.logHeap(this.getClass());

		view = (RelativeLayout)inflater.inflate(R.layout.mybaudeal, container,false); 

		ListView list = (ListView)view.findViewById(R.id.list);
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setDividerHeight(14);
		list.setDivider(getResources().getDrawable(R.drawable.line_shadow));

		// The order of add calls fixes the positions that getView maps to tags: imprint 0, terms
		// 1, FAQ 2, rate app 3.
		ArrayAdapter<String> listAdapter = new CustomListAdapter(getActivity(),R.layout.list_item_mybaudeal);
		listAdapter.add((getActivity().getString(R.string.info_impressum)));
		listAdapter.add(getActivity().getString(R.string.info_agb));
		listAdapter.add(getActivity().getString(R.string.info_faq));
		
		// The fourth row exists only when rating is allowed, which matches the check for position
		// 3 in getView.
		if(AppRater.ALLOWED_TO_RATE){
			listAdapter.add(getActivity().getString(R.string.info_rate_app));
		}

		list.setAdapter(listAdapter);

		//for reading the pdf
		pdf = new PDFHandler();	
		
		DebugLog.log("heap", "tab3 onCreateView end");
		DebugLog.logHeap(this.getClass());


		return view;
	}
	
	@Override 
	public void onResume(){
		super.onResume();
		DebugLog.log("heap", "tab3 onResume start");
		DebugLog.logHeap(this.getClass());

		// Runs on every return to this tab so that the tabs and an empty action bar are restored.
		fs.restoreTabs();
		fs.adjustActionBar(new EmptyActionBar());
		
		DebugLog.log("heap", "tab3 onResume end");
		DebugLog.logHeap(this.getClass());

	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		System.gc();
		DebugLog.log("heap", "tab3 onDestroy");
		DebugLog.logHeap(this.getClass());

	}

	/**
	 * An inner class that uses the fragment's activity and font for each row.
	 */
	class CustomListAdapter extends ArrayAdapter<String>{

		public CustomListAdapter(Context context,int text_view_resource_id) {
			super(context,text_view_resource_id);
		}

		@Override 
		public View getView(final int position, View convert_view, ViewGroup parent) { 
			View item = convert_view; 

			if(item == null)
				item = getActivity().getLayoutInflater().inflate(R.layout.list_item_mybaudeal, null); 

			// Rebinding on every call keeps recycled rows current. itemClicked ignores the
			// position and relies on the tag.
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClicked(v,position);
				}
			});

			TextView tv = (TextView)item.findViewById(R.id.title);
			tv.setText(getItem(position));
			tv.setTypeface(font);

			ImageView img = (ImageView)item.findViewById(R.id.imageView);

			// Position selects both the tag and the icon. Imprint and terms share the agb icon.
			// The tag must equal the label string for itemClicked to match it.
			if(position == 0){
				item.setTag(getActivity().getString(R.string.info_impressum));
				img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.agb));
			}
			else if(position == 1){
				item.setTag(getActivity().getString(R.string.info_agb));
				img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.agb));
			}
			else if(position == 2){
				item.setTag(getActivity().getString(R.string.info_faq));
				img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.faq));
			}
			else if(position == 3){
				if(AppRater.ALLOWED_TO_RATE){
					item.setTag(getActivity().getString(R.string.info_rate_app));
					img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.rate_app));
				}
			}

			return item; 
		} 


	}

	/**
	 * Compares the tag with each label in turn. For example, a tap on row 2 carries info_faq and
	 * opens info_faq_link. A tag that matches no label does nothing.
	 */
	private void itemClicked(View v,int p) {
		if(v.getTag().equals(getActivity().getString(R.string.info_impressum))){
			DebugLog.log("trans", "impressum");
			pdf.openPDF(getResources().getString(R.string.info_impressum_link),getActivity());
		}else if(v.getTag().equals(getActivity().getString(R.string.info_agb))){
			DebugLog.log("trans", "agb");
			pdf.openPDF(getResources().getString(R.string.info_agb_link),getActivity());
		}else if(v.getTag().equals(getActivity().getString(R.string.info_faq))){
			DebugLog.log("trans", "faq");
			pdf.openPDF(getResources().getString(R.string.info_faq_link),getActivity());
		}else if(v.getTag().equals(getActivity().getString(R.string.info_rate_app))){
			DebugLog.log("trans", "rate app");
			// The rating link is opened with ACTION_VIEW, which leaves the choice of handling app
			// to the system.
			Intent rateIntent = new Intent(Intent.ACTION_VIEW, 
		    Uri.parse(getActivity().getString(R.string.info_rate_app_link)));
			startActivity(rateIntent);
		}
	}

}
