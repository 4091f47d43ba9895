/*
 * Immutable snapshot of Wi-Fi link speed and signal level. The acceptability verdict is decided by
 * the caller and stored as given.
 */
package com.pelrivo.mobile.android.bll.event;

public class WifiSpeedEvent {
	public final int linkSpeed;
	public final int signalLevel;
	public final boolean isAcceptableWifiSpeed;

	public WifiSpeedEvent(final int linkSpeed, final int signalLevel, final boolean isAcceptableWifiSpeed) {
		this.linkSpeed = linkSpeed;
		this.signalLevel = signalLevel;
		this.isAcceptableWifiSpeed = isAcceptableWifiSpeed;
	}
}
