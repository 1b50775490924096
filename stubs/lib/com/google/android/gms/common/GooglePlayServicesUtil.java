/*
 * Stand-in for GooglePlayServicesUtil of Google Play services (com.google.android.gms.common),
 * which is not served here. A small working replacement written for this project: it answers from
 * whether the Play services package is installed and enabled on the device, and its error dialog
 * sends the user to the store page of that package.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * Checks for Google Play services on the device and offers to install or fix them.
 */
public final class GooglePlayServicesUtil {

	private static final String TAG = "GooglePlayServicesUtil";

	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	private GooglePlayServicesUtil() {
	}

	/**
	 * SUCCESS when the package is installed and enabled, SERVICE_DISABLED when it is turned off,
	 * SERVICE_MISSING when it is not installed.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo info;
		try {
			info = packageManager.getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
		int enabledSetting = packageManager.getApplicationEnabledSetting(GOOGLE_PLAY_SERVICES_PACKAGE);
		if (!info.enabled
				|| enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
				|| enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
			return ConnectionResult.SERVICE_DISABLED;
		}
		// This stub never returns SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_INVALID, because
		// unlike Play services it checks neither the installed version nor the package signature.
		return ConnectionResult.SUCCESS;
	}

	/**
	 * True for the codes the user can mend from the store: missing, out of date, disabled or
	 * broken Play services.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		switch (errorCode) {
		case ConnectionResult.SERVICE_MISSING:
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
		case ConnectionResult.SERVICE_DISABLED:
		case ConnectionResult.SERVICE_INVALID:
			return true;
		default:
			return false;
		}
	}

	/**
	 * A dialog that explains the problem; its button opens the store page of Play services with
	 * startActivityForResult(requestCode). Null for a code that is not recoverable.
	 */
	public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode,
			DialogInterface.OnCancelListener cancelListener) {
		if (!isUserRecoverableError(errorCode)) {
			return null;
		}
		String message;
		String button;
		// The texts are fixed English here, while Play services takes them from its localized
		// resources.
		switch (errorCode) {
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			message = "This app won't run unless you update Google Play services.";
			button = "Update";
			break;
		case ConnectionResult.SERVICE_DISABLED:
			message = "This app won't run unless you enable Google Play services.";
			button = "Enable";
			break;
		case ConnectionResult.SERVICE_INVALID:
			message = "Google Play services is not working properly on this device. Please reinstall it.";
			button = "Reinstall";
			break;
		default:
			message = "This app won't run without Google Play services, which are missing from your device.";
			button = "Get Google Play services";
			break;
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage(message)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Every button, Enable included, opens the store page in this stub,
						// whereas Play services sends a disabled package to its app settings
						// screen.
						openStorePage(activity, requestCode);
					}
				})
				.create();
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}

	private static void openStorePage(Activity activity, int requestCode) {
		Intent market = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
		try {
			activity.startActivityForResult(market, requestCode);
		} catch (ActivityNotFoundException e) {
			// No store app: the store's web page does the same.
			Intent web = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
			try {
				activity.startActivityForResult(web, requestCode);
			} catch (ActivityNotFoundException e2) {
				Log.w(TAG, "Nothing can open the Play services store page", e2);
			}
		}
	}
}
