/*
 * Immutable audio state event holding one of the STATE_ constants and an optional error text.
 */
package com.pelrivo.mobile.android.bll.event;

public class AudioStateEvent {
	public static final int STATE_TIMEOUT = 1000;
	public static final int STATE_ERROR = 2000;

	public static final int STATE_DISCOVERING = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_DROPOUT = 2;

	public final int state;
	public final String error;

	public AudioStateEvent(final int newState) {
		state = newState;
		// Only the two-argument constructor sets error; this form leaves it null.
		error = null;
	}

	public AudioStateEvent(final int newState, final String error) {
		state = newState;
		this.error = error;
	}
}
