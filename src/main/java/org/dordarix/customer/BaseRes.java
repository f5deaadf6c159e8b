/*
 * Common response fields read back from JSON; because code is an int, a reply that lacks it reads
 * as 0, not the success code.
 */
package org.dordarix.customer;

/**
 * Every response subclass inherits code and message; code 1000 with message "成功" means success.
 */
public class BaseRes {
	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
