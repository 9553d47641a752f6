// Stand-in for the Facebook SDK 3 (a sign-in and share service that can't be had here): a sign-in
// session. No one signs in through the stand-in.
package com.facebook;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
