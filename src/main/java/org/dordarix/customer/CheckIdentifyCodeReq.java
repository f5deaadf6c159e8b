/*
 * Request pairing a check code with a mobile number, plus the inherited phone key, all held as
 * plain settable strings.
 */
package org.dordarix.customer;

public class CheckIdentifyCodeReq extends BaseReq {
	private String checkcode;
	private String mobile;

	public String getCheckcode() {
		return checkcode;
	}

	public void setCheckcode(String checkcode) {
		this.checkcode = checkcode;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

}
