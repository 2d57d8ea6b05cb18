/*
 * A mutable bean that carries one saved search to SearchListAdapter, which formats its prices and
 * place for a list row.
 */
package at.evterel.baudeal.models;

/**
 * A saved search of the search agent. Prices stay null when unset.
 */
public class SearchItem {

	/**
	 * Stays -1 until setId is called, so -1 marks a search that has no id yet.
	 */
	private int id = -1;
	private String title;
	/**
	 * A boxed Float, so null can mean no lower bound; SearchListAdapter picks its wording by which
	 * of the two bounds are null.
	 */
	private Float priceFrom;
	private Float priceTo;
	private String cityCode;
	private String countryCode;
	private String region;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Float getPriceFrom() {
		return priceFrom;
	}

	public void setPriceFrom(Float priceFrom) {
		this.priceFrom = priceFrom;
	}

	public Float getPriceTo() {
		return priceTo;
	}

	public void setPriceTo(Float priceTo) {
		this.priceTo = priceTo;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	@Override
	public String toString() {
		// Unset prices and place codes print as the word null, as in "price 10.0 - null".
		return "SearchItem [id=" + id + ", title=" + title + ", price " + priceFrom + " - " + priceTo + ", " + countryCode + "/" + region + "/" + cityCode + "]";
	}
}
