/*
 * Request for address book operations: opType selects the operation and addressBooks holds the
 * addresses it applies to, for the given customer.
 */
package org.dordarix.customer;

import java.util.List;

/**
 * A request carrying a customer's addressBooks and an opType (query, add, upd, del), plus phoneKey.
 */
public class SenderAddressBookReq extends BaseReq {
	private String customer;
	private String opType;
	/**
	 * Null until set; Gson then leaves the key out by default rather than sending an empty list.
	 */
	private List<AddressBook> addressBooks;

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}

	public List<AddressBook> getAddressBooks() {
		return addressBooks;
	}

	public void setAddressBooks(List<AddressBook> addressBooks) {
		this.addressBooks = addressBooks;
	}

}
