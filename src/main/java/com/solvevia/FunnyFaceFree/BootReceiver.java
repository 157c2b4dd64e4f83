/*
 * On every broadcast it receives, constructs an Airpush object with the application id and key
 * strings and keeps no reference to it.
 */
package com.solvevia.FunnyFaceFree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.airpush.android.Airpush;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		new Airpush(context,"YOUR_AIRPUSH_APP_ID","YOUR_AIRPUSH_API_KEY", false);
	}
}
