// Stand-in for the Facebook SDK 3 (a sign-in and share service that can't be had here): a share dialog.
// present() hands the share on as an activity started for result; UiLifecycleHelper reports that result.
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {
	static final int REQUEST_CODE = 2;

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
		private final int requestCode;

		PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setName(String name) {
			share.putExtra(Intent.EXTRA_SUBJECT, name);
			return this;
		}

		/**
		 * The name is dropped here, while the SDK builder sends it with the share.
		 */
		public ShareDialogBuilder setApplicationName(String applicationName) {
			return this;
		}

		/**
		 * Also dropped, unlike the SDK.
		 */
		public ShareDialogBuilder setPicture(String picture) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			share.putExtra(Intent.EXTRA_TEXT, description);
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			share.putExtra("link", link);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, share);
		}
	}

	private final Activity activity;
	private final Intent share;

	FacebookDialog(Activity activity, Intent share) {
		this.activity = activity;
		this.share = share;
	}

	public PendingCall present() {
		activity.startActivityForResult(share, REQUEST_CODE);
		return new PendingCall(REQUEST_CODE);
	}
}
