/*
 * Bundles the fields of a user profile as a plain bean. The booleans start false and the strings
 * null until a setter fills them. The same object carries both the private and the business
 * fields, and nothing here enforces which ones are filled.
 */
package at.evterel.baudeal.models;

/**
 * A user's profile, private or business, as registration sends it and the profile parser reads it.
 */
public class Person {

	private String username;
	private String password;
	/** One e-mail address, under both getEmail and getMail. */
	private String mail;
	/**
	 * False by default. The value is only stored here, and no other field depends on it in this
	 * class.
	 */
	private boolean privateProfile;
	private String salutation;
	private String title;
	private String firstname;
	private String lastname;
	private String street;
	private String cityId;
	private String city;
	private String country;
	private String tel;
	private String mobileTel;
	private String fax;
	private String homepage;
	private boolean showAddress;
	private String companyName;
	/**
	 * The field and its accessors keep the spelling companyDescripton, so code reading it must use
	 * that name.
	 */
	private String companyDescripton;
	private String vat;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return mail;
	}

	public void setEmail(String email) {
		this.mail = email;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public boolean isPrivateProfile() {
		return privateProfile;
	}

	public void setPrivateProfile(boolean privateProfile) {
		this.privateProfile = privateProfile;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getMobileTel() {
		return mobileTel;
	}

	public void setMobileTel(String mobileTel) {
		this.mobileTel = mobileTel;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getHomepage() {
		return homepage;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}

	public boolean isShowAddress() {
		return showAddress;
	}

	public void setShowAddress(boolean showAddress) {
		this.showAddress = showAddress;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyDescripton() {
		return companyDescripton;
	}

	public void setCompanyDescripton(String companyDescripton) {
		this.companyDescripton = companyDescripton;
	}

	public String getVat() {
		return vat;
	}

	public void setVat(String vat) {
		this.vat = vat;
	}
}
