/*
 * Key names for values kept in app preferences, read and written through PreferenceUtils. Each
 * constant is the key string itself, not the stored value. For example, mem holds the memory
 * figure that MemoryCache scales into its size, and pkey holds the phone key that the site search
 * sends with each query.
 */
package org.dordarix.util;

public class PreferenceConstants {

	// 服务器地址
	public static final String SERVICEURL = "serviceurl";
	// 服务名
	public static final String SERVICENAME = "servicename";
	// 用户名
	public static final String USERNAME = "userName";
	// 密码
	public static final String PASSWORD = "password";
	// 邮箱地址
	public static final String EMAIL = "email";
	// 手机号
	public static final String MOBILE = "mobile";
	// 收货标识
	public static final String FLAG = "flag";
	// 详细地址
	public static final String DETAIL = "detail";
	// 地址
	public static final String ADDRESS = "address";
	// 获取收货标识手机客户端返回接口
	public static final String CUSTOMER = "customer";

	// 当前版本
	public static final String VERSION = "version";
	// 升级类别
	public static final String UPDATETYPE = "updateType";
	// 广告图片宽度
	public static final String G_Width = "g_width";
	// 广告图片高度
	public static final String G_Hight = "g_hight";
	// 数据库版本
	public static final String DB_VERSION = "db_version";
	// 缓存内存大小
	public static final String mem = "mem";
	// 手机标识码
	public static final String pkey = "pkey";

}
