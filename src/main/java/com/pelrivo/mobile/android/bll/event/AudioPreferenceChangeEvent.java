/*
 * Immutable event naming a changed audio preference key and whether a restart is needed; the
 * one-argument form sets restartRequired false.
 */
package com.pelrivo.mobile.android.bll.event;

public class AudioPreferenceChangeEvent {
	public final String key;
	public final boolean restartRequired;

	public AudioPreferenceChangeEvent(final String key) {
		this.key = key;
		restartRequired = false;
	}

	public AudioPreferenceChangeEvent(final String key, final boolean restartRequired) {
		this.key = key;
		this.restartRequired = restartRequired;
	}
}
