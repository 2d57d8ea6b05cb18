/*
 * Keeps the map's pins in a list that the ItemizedOverlay base class reads through size and
 * createItem, and opens a dialog with an item's title and snippet when it is tapped. Each
 * addOverlay appends and calls populate so the base class picks up the new item.
 */
package at.evterel.baudeal.map;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import at.evterel.baudeal.R;
import at.evterel.baudeal.util.DebugLog;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MapOverlay extends ItemizedOverlay<OverlayItem> {

  /**
   * Insertion order; the index i given to createItem and onTap is an index into this list.
   */
  private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>(); 
  private MyMapActivity context;
  private Dialog myDialog;
  
  public MapOverlay(Drawable defaultMarker) {
    super(boundCenterBottom(defaultMarker));
  }
  
  public MapOverlay(Drawable defaultMarker, MyMapActivity ctx) {
    super(boundCenterBottom(defaultMarker));
    this.context = ctx;
  }

  public void addOverlay(OverlayItem overlay) {
      mapOverlays.add(overlay);
      populate();
  }

	@Override
  protected OverlayItem createItem(int i) {
	  return mapOverlays.get(i);
  }
	
	@Override
	public int size() {
		return mapOverlays.size();
	}
	
	/**
	 * Removes the last overlay entry in the list, which is the pin showing
	 * the current position
	 */
	public void removeMyPositionOverlay(){
		// Needs at least one item, since an empty list gives index -1 and throws.
		mapOverlays.remove(mapOverlays.size() - 1);
	}

	/**
	 * Shows a popup with the title and snippet of the tapped item
	 */
	@Override
	protected boolean onTap(int i) {
		OverlayItem item = mapOverlays.get(i);
		DebugLog.log("MapOverlay", "get title: " + item.getTitle());
		myDialog = new MapDialog(context, R.style.BauDealDialog);
		myDialog.setContentView(R.layout.map_dialog);

		TextView tv = (TextView) myDialog.findViewById(R.id.text);
		tv.setText(item.getTitle() + "\n" + item.getSnippet());
		myDialog.show();
		return true;
	}
  
  /**
   * Exposes the protected boundCenterBottom so callers outside the subclass can anchor a marker by
   * its bottom centre.
   */
  public Drawable getBoundCenterBottom(Drawable drawable){
  	return boundCenterBottom(drawable);
  }

}
