/*
 * Shows the products the shared product context holds as the user's, in a list, or a centred
 * message when there are none. The fragment registers itself with the context in onCreate and asks
 * it to load the user's products each time its view is built. It fills the list only when the
 * context calls back through usersProductsLoaded. The host activity must be both a
 * FragmentSwitcher and an AngebotActivity. The fragment uses it to set the action bar, to open a
 * tapped product and to restore navigation when it is destroyed.
 */
package at.evterel.baudeal;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.evterel.baudeal.actionbarswitcher.EmptyActionBar;
import at.evterel.baudeal.models.Product;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.FontManager;

import java.util.List;

public class MyOffersFragment extends Fragment implements
		ProductsLoadedObserver, ProductListClickObserver {

	private ProductContextI pCxt;
	private ArrayAdapter<Product> listAdapter;
	private ListView list;
	private List<Product> products;
	private FragmentSwitcher fs;
	private Typeface font;
	private RelativeLayout view;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both casts throw ClassCastException unless the host activity implements FragmentSwitcher
		// and is an AngebotActivity. addObserver skips an observer already in its list.
		fs = (FragmentSwitcher)getActivity();
		pCxt = ((AngebotActivity) getActivity()).getProductContext();
		pCxt.addObserver(this);
		
		FontManager fm = FontManager.getInstance(getActivity().getAssets());
		font = fm.getFont("fonts/Cabin-Regular.ttf");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = (RelativeLayout) inflater.inflate(R.layout.favorites,
				container, false);
		
		list = (ListView) view.findViewById(R.id.prodList);
		list.setDividerHeight(14);
		list.setDivider(getResources().getDrawable(R.drawable.line_shadow));
		// A transparent cache colour hint keeps the list background transparent while scrolling.
		list.setCacheColorHint(Color.TRANSPARENT);
		
		// The load runs asynchronously and its result reaches productsLoaded only through
		// usersProductsLoaded. So view and list must be assigned before this call starts it.
		pCxt.loadUsersProducts();
		
		return view;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		fs.adjustActionBar(new EmptyActionBar());
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		fs.setNotInMyProducts();
		
		// The switcher restores its tabs only before Honeycomb; on later versions nothing else
		// happens here.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			fs.restoreTabs();
	}

	private void productsLoaded() {

		DebugLog.log("crash", toString());
		DebugLog.log("crash", getActivity().toString());
		products = pCxt.getUsersProducts();
		
		if(products.size() > 0){
		
			// A fresh adapter is built on each callback, so a repeated load replaces the list
			// contents rather than appending to them.
			listAdapter = new ProductListAdapter(getActivity(), this, R.layout.list_item);
			for (int i = 0; i < products.size(); i++) {
				Product tmp = products.get(i);
				listAdapter.add(tmp);
				DebugLog.log("crash", "image " + tmp.getName());
			}
	
			list.setAdapter(listAdapter);
			
			DebugLog.log("trans", "all loaded!!!");
		}
		else{
			// With zero products, removeAllViews drops the list from the layout. A full-size
			// TextView, centred both by its layout rule and by its gravity, takes its place.
			view.removeAllViews();
			
			TextView noProds = new TextView(getActivity());
			noProds.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			((RelativeLayout.LayoutParams)noProds.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
			
			noProds.setGravity(Gravity.CENTER);
			noProds.setPadding(20, 20, 20, 20);
			noProds.setTypeface(font);
			noProds.setTextColor(Color.BLACK);
			noProds.setTextSize(18);
			
			noProds.setText(getResources().getString(R.string.no_offers_yet));
			
			view.addView(noProds);
		}
	}

	/**
	 * Offer-wall and favourites loads are ignored; returning true keeps this fragment registered
	 * for later user-products loads.
	 */
	@Override
	public boolean offerWallProductsLoaded(boolean loaded) {
		return true;
	}

	@Override
	public boolean favoriteProductsLoaded() {
		return true;
	}

	@Override
	public boolean usersProductsLoaded() {
		DebugLog.log("crash", "detachedk: " + isDetached() + " visible: "
				+ isVisible() + " added: " + isAdded() + " removing: "
				+ isRemoving());
		// Touches views only while attached and shown. Otherwise it skips the load but stays
		// registered, as a view created again starts a load of its own; only once the fragment
		// has left its activity does it return false, which unregisters it for good.
		if (!this.isDetached() && !this.isRemoving() && this.isVisible()
				&& this.isAdded()) {
			DebugLog.log("crash", "not detached!");
			productsLoaded();
			return true;
		} else {
			DebugLog.log("crash", "detached!");
			return getActivity() != null;
		}
	}

	// list item clicked
	@Override
	public void itemClicked(View v, int position, Product p) {

		// Hands only the tapped product to the switcher; v and position are not used.
		fs.showProduct(p, true, false);
	}

}
