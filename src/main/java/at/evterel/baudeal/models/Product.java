/*
 * Describes one offer: its id, text, price, place, images and optional coordinates. It can be
 * serialized. Equality and hash rest on id alone, so two objects with the same id count as one in
 * lists and hash sets even when their other fields differ. The edit form reads and writes one
 * shared instance through the setters.
 */
package at.evterel.baudeal.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One offer as the server lists it, or as the sell form builds it before upload.
 */
public class Product implements Serializable {

	private int id;
	private String name;
	/**
	 * A float that defaults to 0. The edit form shows it only when it is 0 or more.
	 */
	private float price;
	private String currency;
	private String imgUrl;
	private String thumbUrl;
	private String productUrl;
	private int category;
	private String description;
	private String zip;
	private String city;
	private String locationName;
	private String street;
	private String addressAdditional;
	private String country;
	private String region;
	private String author;
	private String created;
	private int widht;
	private int height;
	/**
	 * Boxed, so each of these can be null, whereas the primitive fields read 0 when unset.
	 */
	private Double longitude;
	private Double latitude;
	private Double distance;
	/**
	 * Starts as an empty list, so getMoreImgUrls returns a list unless null is passed to
	 * setMoreImgUrls.
	 */
	private List<String> moreImgUrls = new ArrayList<String>();

	public Product() {
	}

	/**
	 * Sets only the fields listed. All others keep their defaults: for example zip, city and
	 * distance stay null and height stays 0.
	 */
	public Product(int id, String name, float price, String currency, String imgUrl, int category, String description) {
		this.id = id;
		this.name = name;
		this.price = price;
		this.currency = currency;
		this.imgUrl = imgUrl;
		this.category = category;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	/**
	 * Only the second constructor sets currency, so it is null for a product made with the empty
	 * one.
	 */
	public String getCurrency() {
		return currency;
	}

	/**
	 * Like currency, imgUrl is set only by the second constructor.
	 */
	public String getImgUrl() {
		return imgUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getProductUrl() {
		return productUrl;
	}

	public void setProductUrl(String productUrl) {
		this.productUrl = productUrl;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getAddressAdditional() {
		return addressAdditional;
	}

	public void setAddressAdditional(String addressAdditional) {
		this.addressAdditional = addressAdditional;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public int getWidht() {
		return widht;
	}

	public void setWidht(int widht) {
		this.widht = widht;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public List<String> getMoreImgUrls() {
		// Returns the list itself, so adding to it changes this product.
		return moreImgUrls;
	}

	public void setMoreImgUrls(List<String> moreImgUrls) {
		this.moreImgUrls = moreImgUrls;
	}

	/**
	 * Offers are the same when their ids are, so a list drops an offer whichever copy is passed.
	 */
	@Override
	public boolean equals(Object o) {
		// A null argument fails instanceof and gives false.
		return o instanceof Product && ((Product) o).id == id;
	}

	@Override
	public int hashCode() {
		// Returns id so that equal products hash alike, as equals requires. For example, two
		// copies of offer 42 both hash to 42.
		return id;
	}
}
