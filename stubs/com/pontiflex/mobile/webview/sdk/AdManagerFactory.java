// Stand-in for the Pontiflex SDK's factory, which no registry serves: it hands out StandInAdManager.
package com.pontiflex.mobile.webview.sdk;

import android.app.Application;

public class AdManagerFactory {
	public static IAdManager createInstance(Application application) {
		return new StandInAdManager(application);
	}
}
