// Stand-in for the Facebook SDK 3 (a sign-in and share service that can't be had here): follows the
// activity's life and reports the result of a share dialog to its callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private FacebookDialog.PendingCall pendingCall;

	/**
	 * The callback is ignored here, while the SDK's helper reports session state changes to it.
	 */
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
		pendingCall = call;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
		FacebookDialog.PendingCall call = pendingCall;
		if (call == null || requestCode != call.getRequestCode()) {
			return;
		}
		pendingCall = null;
		Bundle extras = data == null ? new Bundle() : data.getExtras();
		if (resultCode == Activity.RESULT_OK) {
			callback.onComplete(call, extras);
		} else {
			callback.onError(call, new Exception("share not completed: result " + resultCode), extras);
		}
	}
}
