/*
 * Request for the transit time between two areas; its four string fields are null until set, and
 * phoneKey comes from BaseReq.
 */
package org.dordarix.customer;

/**
 * A request naming the sender's and the destination's province and city, plus phoneKey.
 */
public class ExpressAgingQueryReq extends BaseReq {
	/**
	 * Gson names the JSON key after this field exactly as spelled, senderPorvince, so renaming the
	 * field changes the key the server receives.
	 */
	private String senderPorvince;
	private String senderCity;
	private String destinationProvince;
	private String destinationCity;

	public String getSenderPorvince() {
		return senderPorvince;
	}

	public void setSenderPorvince(String senderPorvince) {
		this.senderPorvince = senderPorvince;
	}

	public String getSenderCity() {
		return senderCity;
	}

	public void setSenderCity(String senderCity) {
		this.senderCity = senderCity;
	}

	public String getDestinationProvince() {
		return destinationProvince;
	}

	public void setDestinationProvince(String destinationProvince) {
		this.destinationProvince = destinationProvince;
	}

	public String getDestinationCity() {
		return destinationCity;
	}

	public void setDestinationCity(String destinationCity) {
		this.destinationCity = destinationCity;
	}

}
