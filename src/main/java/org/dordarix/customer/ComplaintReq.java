/*
 * Complaint request bean holding the customer, bill code, content, an AddressBook, operation type,
 * complaint type and telephone, each with a plain getter and setter, plus the phone key from
 * BaseReq.
 */
package org.dordarix.customer;

public class ComplaintReq extends BaseReq {
	private String customer;
	private String billcode;
	private String content;
	/**
	 * This is the only field that is not a string, and the setter keeps the reference it is given.
	 */
	private AddressBook addressBook;
	/**
	 * opType and complaintType are free strings, and no values are checked here.
	 */
	private String opType;
	private String complaintType;
	private String tel;

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getBillcode() {
		return billcode;
	}

	public void setBillcode(String billcode) {
		this.billcode = billcode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public AddressBook getAddressBook() {
		return addressBook;
	}

	public void setAddressBook(AddressBook addressBook) {
		this.addressBook = addressBook;
	}

	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}

	public String getComplaintType() {
		return complaintType;
	}

	public void setComplaintType(String complaintType) {
		this.complaintType = complaintType;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

}
