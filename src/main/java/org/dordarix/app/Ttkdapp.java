/*
 * Application that stores itself statically in onCreate, so getInstance returns null before then.
 */
package org.dordarix.app;

import android.app.Application;

public class Ttkdapp extends Application {
	private static  Ttkdapp mApplication;
	
	public static synchronized  Ttkdapp getInstance() {
        return mApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
    }
}
