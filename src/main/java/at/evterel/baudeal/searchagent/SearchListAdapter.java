/*
 * An ArrayAdapter that inflates the given row layout itself and fills three TextViews per row from
 * a SearchItem, all in the given font. Price and place text come from two private formatters, each
 * with a fallback word when nothing is set. A row click goes straight to the observer with the
 * position that row was bound for.
 */
package at.evterel.baudeal.searchagent;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.evterel.baudeal.R;
import at.evterel.baudeal.models.Country;
import at.evterel.baudeal.models.SearchItem;

import java.text.NumberFormat;

/**
 * One row per saved search: its title, price range and region. A tap is reported to the observer
 * with the row's position.
 */
public class SearchListAdapter extends ArrayAdapter<SearchItem> {

	private Typeface font;
	private SearchAgentFragment.SearchListClickObserver observer;
	private int layout;

	public SearchListAdapter(Context context, Typeface font,
			SearchAgentFragment.SearchListClickObserver observer, int layout) {
		// The layout id goes to ArrayAdapter as well, but rows are inflated only by getView below.
		super(context, layout);
		this.font = font;
		this.observer = observer;
		this.layout = layout;
	}

	@Override
	public View getView(final int position, View convert_view, ViewGroup parent) {
		if (convert_view == null) {
			// Only a null convert_view is inflated; a recycled row is reused, and all three texts
			// are set again.
			convert_view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}

		// A recycled row still carries the listener of the position it showed before.
		convert_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				observer.clicked(v, position);
			}
		});

		SearchItem item = getItem(position);

		TextView title = (TextView) convert_view.findViewById(R.id.title);
		title.setTypeface(font);
		title.setText(item.getTitle());

		TextView price = (TextView) convert_view.findViewById(R.id.price);
		price.setTypeface(font);
		price.setText(getPriceRange(item.getPriceFrom(), item.getPriceTo()));

		TextView region = (TextView) convert_view.findViewById(R.id.region);
		region.setTypeface(font);
		region.setText(getRegion(item));

		return convert_view;
	}

	private String getPriceRange(Float from, Float to) {
		NumberFormat nf = NumberFormat.getInstance();
		// Setting both the minimum and the maximum to two gives fixed decimals in the device's
		// locale: 12.5 becomes 12.50, or 12,50 in a German locale.
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);

		// Both bounds give a range, one bound gives an open side, and no bound gives the any-price
		// text.
		if (from != null && to != null)
			return "€ " + nf.format(from) + " bis € " + nf.format(to);
		if (from != null)
			return "ab € " + nf.format(from);
		if (to != null)
			return "bis € " + nf.format(to);
		return "jeder Preis";
	}

	/**
	 * Zip code, region and country, each only when known.
	 */
	private String getRegion(SearchItem item) {
		// The order is zip code, region name, country; the last two are looked up from the item's
		// codes.
		String[] parts = new String[] { item.getCityCode(),
				Country.getRegionName(item.getCountryCode(), item.getRegion()),
				Country.getCountry(item.getCountryCode()) };
		String s = "";
		for (String part : parts) {
			if (part != null && part.length() > 0) {
				// The separator goes only before parts that follow the first kept one, so parts A,
				// null, C give "A, C".
				s += s.length() > 0 ? ", " + part : part;
			}
		}
		return s.length() > 0 ? s : "überall";
	}
}
