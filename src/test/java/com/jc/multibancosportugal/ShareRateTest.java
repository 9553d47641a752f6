/*
 * Drives the map screen's share and rate menu items, and the rate prompt shown at launch, through
 * Robolectric shadows. The share is checked as the ACTION_SEND intent started for a result, which
 * is then answered back to the activity. The prompt's counters live in the apprater preferences,
 * which last across launches within one test. So the tests seed launch_count and date_firstlaunch,
 * then launch again, and each launchForPrompt call counts as one more launch.
 */
package com.jc.multibancosportugal;

import static com.jc.multibancosportugal.MapPointsTest.toastShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class ShareRateTest extends AppHost {

	static final String STORE_PAGE = "market://details?id=com.jc.multibancosportugal";

	@Test
	public void shareHandsTheShareOnAndItsResultReachesTheCallback() throws Exception {
		gpsFix(LAT, LNG);
		Activity map = launch();
		shadowOf(map).clickMenuItem(R.id.facebook);
		ShadowActivity.IntentForResult share = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, share.intent.getAction());
		assertEquals("Multibancos Portugal", share.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.intent.getStringExtra(Intent.EXTRA_TEXT).contains("caixas multibanco mais perto"));
		assertEquals("http://atm-map.example", share.intent.getStringExtra("link"));

		// Feeding RESULT_OK back with the share's own intent runs the activity's result handling.
		// The first log under tag Activity must be the success message, so nothing earlier in the
		// launch may log under that tag.
		shadowOf(map).receiveResult(share.intent, Activity.RESULT_OK, new Intent());
		assertEquals("Success!", ShadowLog.getLogsForTag("Activity").get(0).msg);
	}

	@Test
	public void aShareThatCantBePresentedShowsTheError() throws Exception {
		gpsFix(LAT, LNG);
		Activity map = launch();
		// From here Robolectric throws ActivityNotFoundException for intents that no activity
		// resolves, so the share cannot start and the error toast must show instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(map).clickMenuItem(R.id.facebook);
		assertTrue(toastShows(R.string.toast_erroFaceShare));
	}

	static String nextStartedPage() {
		// Takes the next started activity off Robolectric's queue, so each call sees a new one;
		// with none started it throws on null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
	}

	@Test
	public void rateOpensTheStorePage() throws Exception {
		gpsFix(LAT, LNG);
		Activity map = launch();
		shadowOf(map).clickMenuItem(R.id.rate);
		assertEquals(STORE_PAGE, nextStartedPage());
	}

	static SharedPreferences rater() {
		// Mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
	}

	/** Launches the app and answers the rate prompt it shows, or null. */
	static AlertDialog launchForPrompt() throws Exception {
		// Robolectric keeps returning the latest dialog from earlier launches, so only a dialog
		// that differs from this one counts as new.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		launch();
		// Runs posted main-looper work so that a prompt has been shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		if (prompt == before || prompt == null) {
			return null;
		}
		assertTrue(prompt.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lbl_gostaste),
				shadowOf(prompt).getMessage().toString());
		return prompt;
	}

	static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void thePromptWaitsForEnoughLaunchesAndDays() throws Exception {
		gpsFix(LAT, LNG);
		assertSame(null, launchForPrompt());
		assertEquals(1, rater().getLong("launch_count", 0));
		long first = rater().getLong("date_firstlaunch", 0);
		assertTrue(Math.abs(System.currentTimeMillis() - first) < 60000);

		// A high count with a first launch just now still gives no prompt. Seeded at 5 with the
		// first launch four days back, one launch shows nothing and the next shows the prompt.
		rater().edit().putLong("launch_count", 6).commit();
		assertSame(null, launchForPrompt());
		rater().edit().putLong("launch_count", 5).putLong("date_firstlaunch", first - 4 * DAY).commit();
		assertSame(null, launchForPrompt());
		assertNotSame(null, launchForPrompt());
	}

	static void press(AlertDialog prompt, int button) {
		prompt.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void thePromptsButtonsRateLaterAndNoThanks() throws Exception {
		gpsFix(LAT, LNG);
		// With 10 launches over 10 days, Rate and Later both leave the next launch prompting, or
		// press would throw on null; only No thanks stops the prompt.
		rater().edit().putLong("launch_count", 10).putLong("date_firstlaunch", System.currentTimeMillis() - 10 * DAY).commit();
		press(launchForPrompt(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(STORE_PAGE, nextStartedPage());

		AlertDialog prompt = launchForPrompt();
		press(prompt, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(prompt.isShowing());

		press(launchForPrompt(), DialogInterface.BUTTON_NEGATIVE);
		assertSame(null, launchForPrompt());
	}
}
