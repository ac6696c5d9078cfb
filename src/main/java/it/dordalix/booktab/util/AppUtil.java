/*
 * Shows a warning dialog saying a feature needs a minimum Android version, after checking the
 * format of the version string.
 */
package it.dordalix.booktab.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import it.dordalix.booktab.R;

import java.util.regex.Pattern;

public class AppUtil {

	public static void showFeatureRequiresAtLeastMessage(final Context context, String minVersionNumber) throws InvalidVersionNumberException {
		if (!isVersionNumberValid(minVersionNumber))
			throw new InvalidVersionNumberException("The supplied version number is invalid: " + minVersionNumber);
		
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle("Attenzione");
		// The version is inserted into the resource text, while the title and button label are
		// fixed strings.
		String messageText = context.getResources().getString(R.string.feature_requires_at_least_android_version_warning_text, minVersionNumber);
		adb.setMessage(messageText);
		adb.setCancelable(true);
		adb.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		// Errors from creating or showing the dialog are logged, not thrown.
		try {
			Dialog dialog = adb.create();
			dialog.show();
		}
		catch (Exception e) {
			Log.e("Caught exception while showing dialog.", e);
		}
	}

	public static boolean isVersionNumberValid(String minVersion) {
		String regExp = "(^[1-9]\\d{0,2}$)"
				+ "|"                        //										 *or* 
				+ "^([1-9]\\d{0,2}\\.)"        // ^: Start of a line      floor(version) has 1, 2 or 3 digits
				+ "((\\d){1,3}$" 			// 1 to 3 digits			 *or* 
				+ "|((\\d){1,3}\\.(\\d){1,3}$))"; // (digits.digits)$: floor(version) has maximum 3 digits, decimal part has 1, 2 or 3 digits
		final boolean matches = Pattern.matches(regExp, minVersion);
		return matches;
	}
	

}
