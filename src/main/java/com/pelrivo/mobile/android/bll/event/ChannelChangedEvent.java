/*
 * Immutable event carrying a changed channel number and its display name.
 */
package com.pelrivo.mobile.android.bll.event;

public class ChannelChangedEvent {
	public final int channel;
	public final String channelName;

	public ChannelChangedEvent(final int selectedChannel, final String selectedChannelName) {
		channel = selectedChannel;
		channelName = selectedChannelName;
	}

	public ChannelChangedEvent(final int selectedChannel) {
		// Without a name, the number's decimal text is used, so 7 gives "7".
		this(selectedChannel, String.valueOf(selectedChannel));
	}
}
