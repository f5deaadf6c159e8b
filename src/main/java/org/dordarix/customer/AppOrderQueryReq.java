/*
 * Order query request serialized by Gson; phoneKey comes from BaseReq, and its own string fields
 * stay null until set.
 */
package org.dordarix.customer;

/**
 * A request for a customer's orders, by orderno or from startDate to endDate, plus phoneKey.
 */
public class AppOrderQueryReq extends BaseReq {
	private String customer;
	private String orderno;
	/**
	 * Both bounds are plain strings, so their format is whatever the caller supplies; this class
	 * checks neither their order nor their form.
	 */
	private String startDate;
	private String endDate;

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

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

}
