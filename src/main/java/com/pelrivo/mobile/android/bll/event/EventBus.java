/*
 * Holds one process-wide Otto Bus that every caller of get shares.
 */
package com.pelrivo.mobile.android.bll.event;

import com.squareup.otto.Bus;

public class EventBus {
	private static final Bus bus = new Bus();

	public static Bus get() {
		return bus;
	}
}
