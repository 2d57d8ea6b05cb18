/*
 * Shows the user's favorite products as a list, or a centered notice when there are none. When its
 * view is created, it registers with the activity's product context and asks that context to load
 * favorites. The context reports back through favoriteProductsLoaded, which reads the saved
 * favorites file, passes the list through the context, stores it there and fills the adapter. A
 * list click opens the product through the hosting activity, which must be both a FragmentSwitcher
 * and an AngebotActivity.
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
import at.evterel.baudeal.parser.JsonProductParser;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.FontManager;

import java.util.List;

public class FavoritesFragment extends Fragment implements ProductsLoadedObserver, ProductListClickObserver{
	
	private ListView list;
	private RelativeLayout view;
	private FragmentSwitcher fs;
	private ArrayAdapter<Product> listAdapter;
	private Typeface font;
	private ProductContextI pCxt;
	private List<Product> favList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		font = FontManager.getInstance(getActivity().getAssets()).getFont("fonts/Cabin-Regular.ttf");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		fs = (FragmentSwitcher)getActivity();
		pCxt = ((AngebotActivity)getActivity()).getProductContext();
		pCxt.addObserver(this);
		view = (RelativeLayout) inflater.inflate(R.layout.favorites, container, false);
		list = (ListView)view.findViewById(R.id.prodList);
		list.setDividerHeight(14);
		list.setDivider(getResources().getDrawable(R.drawable.line_shadow));
		list.setCacheColorHint(Color.TRANSPARENT);
		// The list is filled only when the context calls favoriteProductsLoaded back, not by this
		// call itself.
		pCxt.loadFavoriteProducts();
	
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		fs.adjustActionBar(new EmptyActionBar());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		fs.setNotInFavorites();
		// Tabs are restored on leaving only below Honeycomb.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			fs.restoreTabs();
	}
	
	private void productsLoaded(){
		DebugLog.log("trans", "productsLoaded");
		JsonProductParser productParser = new JsonProductParser();
		try {
			// Any exception, such as a missing or unreadable fav.json among the app's private
			// files, ends the method silently and leaves the current list unchanged.
			productParser.parse(getActivity().openFileInput("fav.json"));
		} catch (Exception e) {
			return;
		}
		favList = productParser.getList();
		// The context returns the list used from here on, in place of the freshly parsed one.
		favList = pCxt.syncWithAlreadyLoadedProducts(favList);
		
		if(favList.size() > 0){
			for(Product p : favList)
				DebugLog.log("trans", p.toString());
			listAdapter = new ProductListAdapter(getActivity(), this, R.layout.list_item);
			pCxt.setFavoriteProducts(favList);
			for(int i = 0; i < pCxt.getFavoriteProducts().size(); i++){
				Product tmp = favList.get(i);
				listAdapter.add(tmp);
				
				DebugLog.log("crash", "image " + tmp.getName());
			}
			list.setAdapter(listAdapter);
			DebugLog.log("trans", "all loaded!!!");
		} else {
			// With no favorites, the whole layout, list included, is replaced by one centered
			// message.
			view.removeAllViews();
			TextView noProds = new TextView(getActivity());
			noProds.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			((RelativeLayout.LayoutParams)noProds.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
			noProds.setGravity(Gravity.CENTER);
			noProds.setPadding(20, 20, 20, 20);
			noProds.setTypeface(font);
			noProds.setTextColor(Color.BLACK);
			noProds.setTextSize(18);
			noProds.setText(getResources().getString(R.string.no_favs_yet));
			view.addView(noProds);
		}
	}

	public void itemClicked(View v, int position, Product product) {
		fs.showProduct(product, false, true);
	}

	/**
	 * The offer wall and user product callbacks need no work here and just return true.
	 */
	public boolean offerWallProductsLoaded(boolean loaded) {
		return true;
	}

	public boolean favoriteProductsLoaded() {
		boolean called = false;
		// Runs only while the fragment is added, visible and not being detached or removed; the
		// return value tells the caller whether the list was rebuilt.
		if(!isDetached() && !isRemoving() && isVisible() && isAdded()){
			productsLoaded();
			called = true;
		}
		return called;
	}

	public boolean usersProductsLoaded() {
		return true;
	}
}
