/*
 * Request carrying one mail number plus the inherited phone key.
 */
package org.dordarix.customer;

public class TrackReq extends BaseReq {
	private String mailNo;

	public String getMailNo() {
		return mailNo;
	}

	public void setMailNo(String mailNo) {
		this.mailNo = mailNo;
	}

}
