/*
 * Immutable event carrying the numeric id of an ad the user clicked.
 */
package com.pelrivo.mobile.android.bll.event;

public class AdClickedEvent {
	public final int adId;

	public AdClickedEvent(final int adId) {
		this.adId = adId;
	}
}
