// Stand-in for the Pontiflex SDK's manager interface, which no registry serves: the members the app calls.
package com.pontiflex.mobile.webview.sdk;

public interface IAdManager {
	enum RegistrationMode { RegistrationAdHoc }

	void setRegistrationRequired(boolean required);

	void setRegistrationMode(RegistrationMode mode);

	boolean hasValidRegistrationData();

	String getRegistrationData(String key);

	void startRegistrationActivity();

	void startMultiOfferActivity();
}
