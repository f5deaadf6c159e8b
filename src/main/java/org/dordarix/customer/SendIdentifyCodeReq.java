/*
 * Request with one mobile string, null until set, plus the phoneKey inherited from BaseReq.
 */
package org.dordarix.customer;

/**
 * A request asking for an identify code to be sent to mobile, plus phoneKey.
 */
public class SendIdentifyCodeReq extends BaseReq {
	private String mobile;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

}
