// Stand-in for the Pontiflex registration and offer service, which is not rebuilt. Nobody is
// registered until a test's own call to register; its screens register nothing and show no offers.
package com.pontiflex.mobile.webview.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class StandInAdManager implements IAdManager {
	private final SharedPreferences registration;

	StandInAdManager(Application application) {
		registration = application.getSharedPreferences("registration", Context.MODE_PRIVATE);
	}

	public void register(String key, String value) {
		registration.edit().putString(key, value).commit();
	}

	public void setRegistrationRequired(boolean required) {
	}

	public void setRegistrationMode(RegistrationMode mode) {
	}

	public boolean hasValidRegistrationData() {
		return !registration.getAll().isEmpty();
	}

	public String getRegistrationData(String key) {
		return registration.getString(key, null);
	}

	public void startRegistrationActivity() {
	}

	public void startMultiOfferActivity() {
	}
}
