/*
 * Plain bean for one address: every field is a String with a getter and setter, and all are null
 * until set. AppOrder holds one as its pickup address and SenderAddressBookReq carries a list of
 * them, so these field names are also the keys Gson writes and reads.
 */
package org.dordarix.customer;

/**
 * One address of a customer; flag "1" marks the default address and addressType its kind.
 */
public class AddressBook {
	/**
	 * Nothing in this class fills it, so a newly built address has null here until setId is
	 * called.
	 */
	private String id;
	private String customer;
	private String linkMan;
	private String province;
	private String city;
	private String county;
	private String address;
	private String tel;
	/**
	 * Compared as text, so the default mark is the string "1", not a number.
	 */
	private String flag;
	private String addressType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getLinkMan() {
		return linkMan;
	}

	public void setLinkMan(String linkMan) {
		this.linkMan = linkMan;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getAddressType() {
		return addressType;
	}

	public void setAddressType(String addressType) {
		this.addressType = addressType;
	}

}
