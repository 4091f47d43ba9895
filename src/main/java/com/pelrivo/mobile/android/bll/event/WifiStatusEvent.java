/*
 * Immutable event pairing whether Wi-Fi is connected with whether it is enabled; toString formats
 * both for logging.
 */
package com.pelrivo.mobile.android.bll.event;

public class WifiStatusEvent {
	public final boolean connected;
	public final boolean enabled;

	public WifiStatusEvent(final boolean connected, final boolean enabled) {
		this.connected = connected;
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return "WifiStatusEvent{" +
				"connected=" + connected +
				", enabled=" + enabled +
				'}';
	}
}
