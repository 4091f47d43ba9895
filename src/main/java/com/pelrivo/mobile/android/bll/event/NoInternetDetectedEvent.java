/*
 * Event carrying the URL that failed; the field is package-private and is shown only through
 * toString.
 */
package com.pelrivo.mobile.android.bll.event;

public class NoInternetDetectedEvent {
	final String lastFailedUrl;

	public NoInternetDetectedEvent(final String failedUrl) {
		this.lastFailedUrl = failedUrl;
	}

	@Override
	public String
	toString() {
		return "NoInternetDetectedEvent{" +
				"lastFailedUrl='" + lastFailedUrl + '\'' +
				'}';
	}
}
