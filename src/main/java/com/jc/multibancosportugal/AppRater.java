/*
 * Counts app launches in the "apprater" preferences and offers a rating dialog once the launch
 * count reaches seven and at least three days have passed since the first counted launch.
 * app_launched must run on every launch: it saves the new count and the first-launch time before
 * deciding whether to prompt. The dialog's negative button sets the flag that makes every later
 * call return at once.
 */
package com.jc.multibancosportugal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been launched enough times over enough days.
 */
public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		// The count includes the current launch. With nothing stored, the seventh call reads 6,
		// adds 1 and meets LAUNCHES_UNTIL_PROMPT.
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first launch is recorded yet, so the three days are counted from the first
		// launch this method sees.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}
		// Both values are saved before the check, so this launch is counted whether or not the
		// dialog then shows.
		editor.commit();

		// 3 * 24L * 60 * 60 * 1000 is 259200000 ms, and the L keeps the product in long. Once both
		// limits are met, every later launch prompts again until the user declines.
		if (launch_count >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= date_firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(mContext, prefs);
		}
	}

	private static void showRateDialog(final Context mContext, final SharedPreferences prefs) {
		new AlertDialog.Builder(mContext)
		.setMessage(R.string.lbl_gostaste)
		.setPositiveButton(R.string.lbl_classifica, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Opens the store page for this package through the market: scheme. The flag is
				// not set here, so the prompt comes back on later launches, as it does after the
				// neutral button.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + mContext.getPackageName())));
			}
		})
		.setNeutralButton(R.string.lbl_lembrar, null)
		.setNegativeButton(R.string.lbl_naoobrigado, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Once this flag is set, app_launched returns before counting, so the launch count
				// also stops growing.
				prefs.edit().putBoolean("dontshowagain", true).commit();
			}
		})
		.show();
	}
}
