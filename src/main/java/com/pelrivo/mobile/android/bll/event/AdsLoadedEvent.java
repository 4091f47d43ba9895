/*
 * Immutable event carrying a loaded ad array together with its serial.
 */
package com.pelrivo.mobile.android.bll.event;

import com.pelrivo.mobile.android.dal.Ad;

public class AdsLoadedEvent {
	public final Ad [] ads;
	public final String serial;
	public final boolean isDefaultAds;

	public AdsLoadedEvent(final String serial, final Ad [] items)
	{
		this.serial = serial;
		this.ads = items;

		// A null serial, or one that trims to "0", marks the default set; for example " 0 " gives
		// true and "10" gives false.
		isDefaultAds = (null == serial) || serial.trim().equals("0");
	}
}
