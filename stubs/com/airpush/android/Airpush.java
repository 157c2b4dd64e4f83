// Stand-in for the Airpush ad SDK, which no registry serves: it starts nothing and shows no ads.
package com.airpush.android;

import android.content.Context;

public class Airpush {
	public Airpush(Context context, String appId, String apiKey) {
	}

	public Airpush(Context context, String appId, String apiKey, boolean test) {
	}
}
