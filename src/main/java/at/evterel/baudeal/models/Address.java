/*
 * Holds the parts of one address as strings, and each part starts empty.
 */
package at.evterel.baudeal.models;

/**
 * An address read from the web geocoder; parts it did not find stay empty.
 */
public class Address {

	/**
	 * The empty defaults keep toString from printing null for parts that were never set. With
	 * nothing set, it gives " ,  , , ".
	 */
	private String street = "";
	private String streetNumber = "";
	private String zip = "";
	private String city = "";
	private String region = "";
	private String country = "";

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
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

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	@Override
	public String toString() {
		// Joins street and number with a space, zip and city with a space, and the groups with
		// commas.
		return street + " " + streetNumber + ", " + zip + " " + city + ", " + region + ", " + country;
	}
}
