/*
 * One step in a waybill's trace: two strings with getters and setters, both null until set.
 */
package org.dordarix.customer;

/**
 * One trace entry of a waybill: its time and desc.
 */
public class TWStep {
	private String time;
	private String desc;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

}
