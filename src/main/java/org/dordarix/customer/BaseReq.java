/*
 * Base request type whose only field is a phone key string.
 */
package org.dordarix.customer;

public class BaseReq {
	private String phoneKey;

	public String getPhoneKey() {
		return phoneKey;
	}

	public void setPhoneKey(String phoneKey) {
		this.phoneKey = phoneKey;
	}

}
