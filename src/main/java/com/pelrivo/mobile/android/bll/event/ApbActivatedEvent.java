/*
 * Immutable event naming the Apb just activated and, when given, the one it replaced.
 */
package com.pelrivo.mobile.android.bll.event;

import com.pelrivo.mobile.android.dal.Apb;

public class ApbActivatedEvent {
	public final Apb current;
	public final Apb previous;

	public ApbActivatedEvent(final Apb apb) {
		current = apb;
		// The single-argument form leaves previous null.
		previous = null;
	}

	public ApbActivatedEvent(final Apb currentApb, final Apb previousApb) {
		current = currentApb;
		previous = previousApb;
	}
}
