package org.dordarix.abstr;

/**
 * AbJAX always calls run with flag 0 and the parsed JSONObject, or null.
 */
public abstract class AbCallBack {
	/**
	 * 回调参数
	 * @param flag
	 * @param object
	 */
	public abstract void run(int flag,Object object);
}
