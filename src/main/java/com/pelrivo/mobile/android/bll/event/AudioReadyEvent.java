/*
 * Event signalling that audio is ready; its type is always "native".
 */
package com.pelrivo.mobile.android.bll.event;

public class AudioReadyEvent {
	public final String type;

	public AudioReadyEvent() {
		type = "native";
	}
}
