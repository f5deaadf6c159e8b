/*
 * Plain bean for one app user: six string fields with getters and setters, all null until set, and
 * carried inside AppUserReq when sent.
 */
package org.dordarix.customer;

/**
 * One user of the app: the customer id (the mobile number), contact data, password and regTime.
 */
public class AppUser {
	private String customer;
	private String mobile;
	/**
	 * Stored exactly as the caller sets it; this class neither hashes nor checks the value.
	 */
	private String password;
	private String userName;
	private String email;
	/**
	 * A string, not a date type, so no format is enforced here.
	 */
	private String regTime;

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRegTime() {
		return regTime;
	}

	public void setRegTime(String regTime) {
		this.regTime = regTime;
	}

}
