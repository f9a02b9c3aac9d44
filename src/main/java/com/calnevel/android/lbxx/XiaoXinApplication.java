/*
 * Application subclass whose startup runs only the platform's default onCreate and adds no setup
 * of its own.
 */
package com.calnevel.android.lbxx;

import android.app.Application;

public class XiaoXinApplication extends Application{
	@Override
	public void onCreate() {
		super.onCreate();
	}

}
