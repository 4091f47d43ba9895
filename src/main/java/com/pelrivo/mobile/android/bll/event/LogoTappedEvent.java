/*
 * Marker event type with no fields, standing for a logo tap.
 */
package com.pelrivo.mobile.android.bll.event;

public class LogoTappedEvent {
	public LogoTappedEvent() {
	}
}
