/*
 * Request wrapper sent as JSON: opType says what to do with the one AppUser it carries, and
 * BaseReq supplies phoneKey.
 */
package org.dordarix.customer;

/**
 * A request carrying one AppUser and its opType (query, add or upd), plus phoneKey.
 */
public class AppUserReq extends BaseReq {
	private String opType;
	private AppUser appUser;

	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}

	public AppUser getAppUser() {
		return appUser;
	}

	public void setAppUser(AppUser appUser) {
		this.appUser = appUser;
	}

}
