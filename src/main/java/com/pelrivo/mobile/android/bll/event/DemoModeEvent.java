/*
 * Immutable event stating whether demo mode is enabled, with a toString for logging.
 */
package com.pelrivo.mobile.android.bll.event;

public class DemoModeEvent {
	public final boolean enabled;

	public DemoModeEvent(final boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return "DemoModeEvent{" +
				"enabled=" + enabled +
				'}';
	}
}
