/* Stand-in for the Easemob chat demo's HXSDKHelper: the one helper instance (made by the
 * application) with its application context and settings model. */
package com.easemob.applib;

import android.content.Context;

public class HXSDKHelper {

	private static HXSDKHelper instance;

	protected Context appContext;
	protected DemoHXSDKModel model;

	public HXSDKHelper() {
		instance = this;
	}

	public static HXSDKHelper getInstance() {
		return instance;
	}

	public Context getAppContext() {
		return appContext;
	}

	public DemoHXSDKModel getModel() {
		return model;
	}
}
