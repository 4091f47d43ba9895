/*
 * Immutable event reporting how many ads completed for a given serial, with a toString for
 * logging.
 */
package com.pelrivo.mobile.android.bll.event;

public class AdsCompletedEvent {
	public final int adCount;
	public final String serial;

	public AdsCompletedEvent(final int count, final String serial) {
		adCount = count;
		this.serial = serial;
	}

	@Override
	public String toString() {
		return "AdsCompletedEvent{" +
				"adCount=" + adCount +
				", serial='" + serial + '\'' +
				'}';
	}
}
