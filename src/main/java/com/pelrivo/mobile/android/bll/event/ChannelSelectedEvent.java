/*
 * Immutable event for a channel selection, carrying the number, a display name and flags that tell
 * where the selection came from. Every constructor that takes no name uses the number's decimal
 * text, so 3 gives "3". The flags are independent booleans. Only the constructors that accept a
 * flag set it, and every other flag defaults to false.
 */
package com.pelrivo.mobile.android.bll.event;

public class ChannelSelectedEvent {
	public final int channel;
	public final String channelName;
	/**
	 * fromClick and fromChannelControl can both be true through the four-argument constructor.
	 */
	public final boolean fromClick;
	public final boolean fromChannelControl;
	public final boolean fromBackground;

	public ChannelSelectedEvent(final int selectedChannel, final String selectedChannelName) {
		channel = selectedChannel;
		channelName = selectedChannelName;
		fromClick = false;
		fromChannelControl = false;
		fromBackground = false;
	}

	public ChannelSelectedEvent(final int selectedChannel) {
		this(selectedChannel, String.valueOf(selectedChannel));
	}

	public ChannelSelectedEvent(final int selectedChannel, final boolean fromClick, final boolean fromChannelControl) {
		this(selectedChannel, String.valueOf(selectedChannel), fromClick, fromChannelControl);
	}

	public ChannelSelectedEvent(final int selectedChannel, final boolean fromClick) {
		this(selectedChannel, String.valueOf(selectedChannel), fromClick);
	}

	public ChannelSelectedEvent(final int selectedChannel, final String selectedChannelName, final boolean fromClick, final boolean fromChannelControl) {
		channel = selectedChannel;
		channelName = selectedChannelName;
		this.fromClick = fromClick;
		this.fromChannelControl = fromChannelControl;
		fromBackground = false;
	}

	public ChannelSelectedEvent(final int selectedChannel, final String selectedChannelName, final boolean fromClick) {
		channel = selectedChannel;
		channelName = selectedChannelName;
		this.fromClick = fromClick;
		this.fromChannelControl = false;
		this.fromBackground = false;
	}

	/**
	 * The boolean comes first here, which tells this overload apart from (int, boolean). It is the
	 * only constructor that sets fromBackground, and it clears the other flags.
	 */
	public ChannelSelectedEvent(final boolean fromBackground, final int selectedChannel) {
		this.fromBackground = fromBackground;
		channel = selectedChannel;
		channelName = String.valueOf(selectedChannel);
		fromClick = false;
		fromChannelControl = false;
	}
}
