// Stand-in for the Facebook SDK 3 (a sign-in and share service that can't be had here): the states of
// a session.
package com.facebook;

public enum SessionState {
	OPENED,
	CLOSED
}
