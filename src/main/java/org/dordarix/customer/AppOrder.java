/*
 * Plain bean for one order as Gson writes or reads it: four string fields plus a nested
 * AddressBook, each with a getter and setter and null until set.
 */
package org.dordarix.customer;

/**
 * One parcel order of a customer, with its status, datetime and pickup addressBook.
 */
public class AppOrder {
	private String customer;
	private String orderno;
	private String status;
	private String datetime;
	/**
	 * Serialized as a nested JSON object; when left null, Gson omits it by default.
	 */
	private AddressBook addressBook;

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getOrderno() {
		return orderno;
	}

	public void setOrderno(String orderno) {
		this.orderno = orderno;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public AddressBook getAddressBook() {
		return addressBook;
	}

	public void setAddressBook(AddressBook addressBook) {
		this.addressBook = addressBook;
	}

}
