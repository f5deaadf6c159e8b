/*
 * Native calls taking a terminal and either JSON text or a file path, served by the ttkdclient
 * library loaded on class init.
 */
package org.dordarix.base;

/**
 * terminal 终端标识如：AppUser
 * jsondata 请求内容（JSON）
 */
public class jniclass {
	public native int postdata(String terminal, String jsondata);
	public native String getdata(String terminal, String jsondata);
	public native int postfile(String terminal, String filePath);

	static{ 
		System.loadLibrary("ttkdclient");
	}

}
