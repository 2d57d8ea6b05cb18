/*
 * Shows products as list rows, each with a title and a thumbnail, and reports row taps to a
 * ProductListClickObserver. getView reuses or inflates a row, binds the click listener, sets the
 * name and requests the thumbnail from the shared ImageCache.
 */
package at.evterel.baudeal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.evterel.baudeal.models.Product;
import at.evterel.baudeal.util.ImageCache;

/**
 * Needs an Activity because rows are inflated through its layout inflater.
 */
public class ProductListAdapter extends ArrayAdapter<Product>{

	private Activity ctx;
	private ProductListClickObserver observer;
	
	public ProductListAdapter(Activity context, ProductListClickObserver observer, int text_view_resource_id) {
		super(context, text_view_resource_id);
		ctx=context;
		this.observer=observer;
	}
	
	@Override 
    public View getView(final int position, View convert_view, ViewGroup parent) { 
		View item = convert_view;
						
		if(item == null)
			item = ctx.getLayoutInflater().inflate(R.layout.list_item, null);
				
		final Product prod = getItem(position);
		
		 // The listener is replaced on every bind, so a recycled row reports its current position
		 // and product rather than those it showed before.
		 item.setOnClickListener(new View.OnClickListener() {
		 	@Override
			public void onClick(View v) {
		 		observer.itemClicked(v, position, prod);
			}
		 });
				
		TextView txtTitle = (TextView) item.findViewById(R.id.title);
		txtTitle.setText(prod.getName());
		
		final ImageView img = (ImageView) item.findViewById(R.id.imageView);
		
		// The thumbnail URL is written to the tag before the request, so the callback can compare
		// it with viewTag.
		img.setTag(prod.getThumbUrl());
		ImageCache.getInstance().getImage(prod.getThumbUrl(), new ImageCache.ImageCallback() {
			
			@Override
			public void imageLoaded(Bitmap bitmap, String viewTag) {
				// only set the bitmap if the view was not recycled for another product
				if(img.getTag().equals(viewTag)) {
					img.setImageBitmap(bitmap);
				}
			}
		});
		
		return item; 
    } 
}
