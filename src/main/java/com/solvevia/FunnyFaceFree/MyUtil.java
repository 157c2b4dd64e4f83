/*
 * Shows a titled message dialog whose single button only closes it.
 */
package com.solvevia.FunnyFaceFree;

import android.app.AlertDialog;
import android.content.Context;

public class MyUtil {
	public static void showAlert(Context mContext,String title, int icon,String message, String buttonText, boolean shorts) {
		new AlertDialog.Builder(mContext).setTitle(title).setMessage(message).setPositiveButton(buttonText, null).show();
	}
}
