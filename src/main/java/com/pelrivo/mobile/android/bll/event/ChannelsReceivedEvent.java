/*
 * Immutable event carrying channels either as plain numbers or as Channel objects, plus a host
 * count and an audio mode. Each constructor fills one array and leaves the other null, and
 * hasChannels reflects only the array that was given.
 */
package com.pelrivo.mobile.android.bll.event;

import com.google.common.primitives.Ints;
import com.pelrivo.mobile.android.dal.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelsReceivedEvent {
	public final Channel [] apbChannels;
	public final int [] channels;
	public final boolean hasChannels;

	public final int hostCount;
	public final int apbAudioMode;

	public ChannelsReceivedEvent(final int [] apbChannels,
								 final int hostCount, final int apbAudioMode) {
		this.apbChannels = null;

		this.channels = apbChannels;
		hasChannels = (null != this.channels) && (0 < this.channels.length);

		this.hostCount = hostCount;
		this.apbAudioMode = apbAudioMode;
	}

	public ChannelsReceivedEvent(final Channel [] apbChannels,
								 final int hostCount, final int apbAudioMode) {
		this.apbChannels = apbChannels;
		this.channels = null;

		hasChannels = (null != apbChannels) && (0 < apbChannels.length);

		this.hostCount = hostCount;
		this.apbAudioMode = apbAudioMode;
	}

	/**
	 * Returns a new mutable list copied from apbChannels, or an empty list when there are none.
	 */
	public List<Channel> getApbChannels()
	{
		List<Channel> chans = new ArrayList<Channel>();

		if (hasApbChannels()) {
			chans = new ArrayList<Channel>();

			for (Channel c : apbChannels) {
				chans.add(c);
			}
		}

		return chans;
	}

	public boolean hasApbChannels()
	{
		return ((null != this.apbChannels) && (0 < apbChannels.length));
	}

	public List<Integer> getChannels()
	{
		List<Integer> chans = new ArrayList<Integer>();

		if (hasChannels) {
			// Ints.asList gives a fixed-size view backed by the array, so the sort also reorders
			// channels itself; for example {5, 2, 9} becomes {2, 5, 9}.
			chans = Ints.asList(channels);

			if (null != chans) {
				Collections.sort(chans);
			}
		}

		return (null == chans ? new ArrayList<Integer>() : chans);
	}
}
