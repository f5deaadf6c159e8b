/*
 * Response that adds a single AppUser as data to the BaseRes fields.
 */
package org.dordarix.customer;

public class AppUserRes extends BaseRes {
	private AppUser data;

	public AppUser getData() {
		return data;
	}

	public void setData(AppUser data) {
		this.data = data;
	}

}
