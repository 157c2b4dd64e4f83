// Stand-in for the SlingLabs ad SDK, which no registry serves: it starts nothing and shows no ads.
package com.gt.slinglabs;

import android.content.Context;

public class SlingLabs {
	public SlingLabs(Context context, int appId, int placement) {
	}
}
