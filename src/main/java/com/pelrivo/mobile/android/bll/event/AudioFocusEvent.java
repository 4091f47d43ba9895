/*
 * Wraps an AudioManager focus-change code and computes gained and lost flags from it.
 */
package com.pelrivo.mobile.android.bll.event;

import android.media.AudioManager;

public class AudioFocusEvent {
	public final int focusChange;
	public final boolean focusGained;
	public final boolean focusLost;

	public AudioFocusEvent(final int focusChangeType) {
		focusChange = focusChangeType;
		focusGained = (AudioManager.AUDIOFOCUS_GAIN == focusChange);
		// Only full or transient loss counts as lost, so LOSS_TRANSIENT_CAN_DUCK and transient
		// gains set neither flag.
		focusLost = ((AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange) || (AudioManager.AUDIOFOCUS_LOSS == focusChange));
	}
}
