/*
 * Immutable volume event; the constructor stores the value as given, without clamping it to
 * VOLUME_MIN through VOLUME_MAX.
 */
package com.pelrivo.mobile.android.bll.event;

public class VolumeChangeEvent {
	public static final int VOLUME_MIN = 0;
	public static final int VOLUME_MAX = 100;

	public final int volume;

	public VolumeChangeEvent(final int currentVolume) {
		volume = currentVolume;
	}
}
