/*
 * Event recording whether a full-page ad was clicked before it was dismissed; the flag is
 * package-private.
 */
package com.pelrivo.mobile.android.bll.event;

public class FullPageAdDismissedEvent {
	final boolean adClicked;

	public FullPageAdDismissedEvent(final boolean clicked) {
		adClicked = clicked;
	}

	@Override
	public String toString() {
		return "FullPageAdDismissedEvent{adClicked=" + adClicked + "}";
	}
}
