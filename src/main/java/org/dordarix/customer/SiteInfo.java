/*
 * Plain bean for one site as listed to the user: six string fields with getters and setters, all
 * null until set.
 */
package org.dordarix.customer;

/**
 * One service site with its number, name, area and telephone.
 */
public class SiteInfo {
	/**
	 * The JSON site entries read by NearbyLocationActivity use the keys siteNo, siteName and tel,
	 * which match these field names.
	 */
	private String siteNo;
	private String siteName;
	private String province;
	private String city;
	private String county;
	private String tel;

	public String getSiteNo() {
		return siteNo;
	}

	public void setSiteNo(String siteNo) {
		this.siteNo = siteNo;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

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

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

}
