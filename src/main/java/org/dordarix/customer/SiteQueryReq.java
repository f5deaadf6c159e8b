/*
 * Site query request; NearbyLocationActivity fills province, city and county from the located
 * address and sends siteNo as an empty string, so that query goes by area only.
 */
package org.dordarix.customer;

/**
 * A request naming the area (province, city, county) or siteNo of the sites wanted, plus phoneKey.
 */
public class SiteQueryReq extends BaseReq {
	/**
	 * All four are plain strings passed through unchecked.
	 */
	private String province;
	private String city;
	private String county;
	private String siteNo;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getSiteNo() {
		return siteNo;
	}

	public void setSiteNo(String siteNo) {
		this.siteNo = siteNo;
	}

}
