/*
 * Immutable event reporting whether the headset was unplugged, together with a volume value.
 */
package com.pelrivo.mobile.android.bll.event;

public final class HeadsetEvent {
	public static final String TAG = HeadsetEvent.class.getSimpleName();

	public final boolean unplugged;
	public final int volume;

	public HeadsetEvent(final boolean unplugged, final int newVolume) {
		this.unplugged = unplugged;
		volume = newVolume;
	}
}
