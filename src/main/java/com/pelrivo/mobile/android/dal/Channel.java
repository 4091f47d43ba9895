/*
 * Plain channel record that orders, compares and hashes instances by channel number alone, so name
 * and apbChannel play no part in sorting or equality. The constructors derive baseChannel, and
 * nameInt for names that parse as integers. missingChannelFactory builds a placeholder with no
 * name.
 */
package com.pelrivo.mobile.android.dal;

import java.util.Comparator;

// Channel POJO
public class Channel implements Comparator<Channel>, Comparable<Channel> {
	public int apbChannel;
	public int channel;
	public String name;
	public Integer nameInt; // If the channel name is an integer, we store the integer version of it here
	public int apbIndex = 0;

	public final boolean isMissing;
	/**
	 * Equals channel minus apbChannel, so channel 7 with apbChannel 2 gives 5; missing
	 * placeholders get -1.
	 */
	public final int baseChannel;

	public Channel(final int apbChannel, final int channel, final String name) {
		this.isMissing = false;
		this.channel = channel;
		this.apbChannel = apbChannel;
		this.name = name;
		this.baseChannel = (channel - apbChannel);

		// A name like "12" yields 12, while "A1" throws NumberFormatException and leaves nameInt
		// null.
		if (null != this.name && !this.name.isEmpty()) {
			try {
				nameInt = Integer.valueOf(this.name);
			} catch (final NumberFormatException nfe) {
				nameInt = null;
			}
		}
	}

	public Channel(final int apbChannel, final int channel, final String name, final boolean isMissing) {
		this.isMissing = isMissing;
		this.channel = channel;
		this.apbChannel = apbChannel;
		this.name = isMissing ? null : name;
		this.baseChannel = isMissing ? -1 : (channel - apbChannel);

		// This parses the name parameter, but the factory passes null, so its placeholders never
		// get a nameInt.
		if (null != name && !name.isEmpty()) {
			try {
				nameInt = Integer.valueOf(name);
			} catch (final NumberFormatException nfe) {
				nameInt = null;
			}
		}
	}

	public static Channel missingChannelFactory(final int apbChannel, final int channel) {
		return new Channel(apbChannel, channel, null, true);
	}

	// Compare channels by channel number
	@Override
	public int compare(final Channel chan1, final Channel chan2) {
		return (chan1.channel == chan2.channel ? 0 : (chan1.channel > chan2.channel ? 1 : -1));
	}

	@Override
	public boolean equals(final Object that) {
		return ((null != that) && (that instanceof Channel) ? (((Channel)that).channel == this.channel) : false);
	}

	// Equal channels hash alike, as equals compares the channel number only.
	@Override
	public int hashCode() {
		return channel;
	}

	@Override
	public String toString() {
		return "Channel{" +
				"channel=" + channel +
				", name='" + name + '\'' +
				'}';
	}

	@Override
	public int compareTo(final Channel that) {
		return compare(this, that);
	}

	public String getNameOrChannel() {
		// Falls back to channel + 1 as text, so channel 0 with no name shows "1"; a present name
		// is returned trimmed.
		final String channelText = String.valueOf(channel + 1);

		return ((null != name) && !name.isEmpty() ? name.trim() : channelText);
	}
}
