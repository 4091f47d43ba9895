package com.fendador.afaudiolib.dal;

import com.fendador.afaudiolib.bll.helpers.LG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

/**
 * Channel class, holds models for fendador channel data
 **/

public class Channel
        implements Comparator<Channel>, Comparable<Channel> {

    public static final String TAG = "Channel";

    public int channel = 0;
    public int apbIndex = 0; // order of APbs when sorted
    public String name;
    public ArrayList<Apb> apbs;
    public Integer nameInt; //store the name converted to an int, if we can, for sorts
    public int apbChannel; // what channel the APB refers to this channel as
    public boolean isMissing = false;
    public final int baseChannel;

    /**
     * Process-wide registry shared by every Apb. Entries are keyed by (baseChannel, apbChannel) in
     * GetChannelFor and pruned by ValidateChannels.
     */
    public static ArrayList<Channel> AllChannels = new ArrayList<Channel>();// all the channels ever created, kept unique and validated

    public Channel(int apbChannel, int internal_channel, String name) {
        this.apbs = new ArrayList<Apb>();
        this.channel = internal_channel;
        this.apbChannel = apbChannel;
        this.name = name;
        // For example, internal channel 18 with apbChannel 2 gives baseChannel 16. GetChannelFor
        // passes base + apbChannel, so the base it was given is recovered here.
        this.baseChannel = (channel - apbChannel);
        if (null != name && !name.isEmpty()) {
            try {
                nameInt = Integer.valueOf(name);
            } catch (NumberFormatException e) {//nameInt may only be not null if its a valiid int so null it here
                nameInt = null;
            }
        }
    }

    public Channel(int apbChannel, int internal_channel, String name, boolean isMissing) {
        this.apbs = new ArrayList<Apb>();
        this.isMissing = isMissing;
        this.channel = internal_channel;
        this.apbChannel = apbChannel;
        this.name = (isMissing) ? null : name;
        // A missing channel has a null name and baseChannel -1, so a later lookup with a
        // non-negative base never matches it.
        this.baseChannel = (isMissing) ? -1 : (channel - apbChannel);
        if (null != name && !name.isEmpty()) {
            try {
                nameInt = Integer.valueOf(name);
            } catch (NumberFormatException e) {//nameInt may only be not null if its a valiid int so null it here
                nameInt = null;
            }
        }
    }

    // factory
    public static Channel GetChannelFor(int baseChannel, int apbChannel, String name, boolean isMissing, Apb apb) {
        Channel ret = null;
        for (Channel ch : AllChannels) {
            if (ch.baseChannel == baseChannel && ch.apbChannel == apbChannel) {
                ret = ch;

                if (!isMissing) {
                    ret.addApb(apb);
                }

                break;
            }
        }

        if (null == ret) {
            ret = new Channel(apbChannel, baseChannel + apbChannel, name, isMissing);

            ret.addApb(apb);
            AllChannels.add(ret);
        }

        return ret;
    }

    /**
     * Matches on the absolute number base + apbChannel and returns the first hit, or null if none.
     */
    public static Channel FindChannelForChannelNum(int ch) {
        Channel res = null;
        LG.Verbose(TAG, "FindChannelForChannelNum( %d )", ch);
        for (Channel c : AllChannels) {
            if (c.baseChannel + c.apbChannel == ch) {
                res = c;
                break;
            }
        }
        return res;
    }

    /**
     * In the base-0 group, only channels served by as many APBs as the best-served base-0 channel
     * survive. With three APBs on one and two on another, the second is dropped. Missing channels
     * are always dropped.
     */
    public static void ValidateChannels() {
        LG.Verbose(TAG, "ValidateChannels");
        LG.Verbose(TAG, "All Channels:");
        int idx = 0;
        int maxApbCount = 0;
        for (Channel c : AllChannels) {// get the max count
            LG.Verbose(TAG, "Channel %d - base:%d, apbCh:%d, isMissing: %b, ", idx, c.baseChannel, c.apbChannel, c.isMissing);
            if (c.baseChannel == 0) {//base channel '0' representes our 'master' group of stadium mode channels
                if (c.apbs.size() > maxApbCount) {
                    maxApbCount = c.apbs.size();
                }
            }
            idx++;
        }

        ArrayList<Channel> removeCs = new ArrayList<>();
        idx = 0;
        for (Channel c : AllChannels) {
            if (c.baseChannel == 0) {//base channel '0' representes our 'master' group of stadium mode channels
                if (c.apbs.size() != maxApbCount) {
                    LG.Verbose(TAG, "Channel %d REMOVED due to stadium mode mismatch.", idx);
                    removeCs.add(c);
                }
            }

            if (c.isMissing) {// remove missing channles
                removeCs.add(c);
            }

            idx++;
        }

        // Removal happens after the loop because removing while iterating AllChannels would throw
        // ConcurrentModificationException.
        for (Channel remC : removeCs) {
            AllChannels.remove(remC);
        }

        LG.Verbose(TAG, "Missing channels should be removed now.");
        printAllChannels();

        // sort all channels by their absolute channel number
        Comparator<Channel> comp = new Comparator<Channel>() {
            @Override
            public int compare(Channel lhs, Channel rhs) {
                // The result is 1 when lhs has the higher absolute number, so the order is
                // ascending.
                final int rhsNumber = rhs.baseChannel + rhs.apbChannel;
                final int lhsNumber = lhs.baseChannel + lhs.apbChannel;
                return (rhsNumber == lhsNumber ? 0 : rhsNumber < lhsNumber ? 1 : -1);

            }
        };

        Collections.sort(AllChannels, comp);

        LG.Verbose(TAG, "Channels should be sorted now.");
    }

    public static void printAllChannels() {
        LG.Verbose(TAG, "All Channels:");
        int idx = 0;
        for (Channel c : AllChannels) {
            LG.Verbose(TAG, "Channel %d - base:%d, apb:%d, isMissing: %b, apbs: ", idx, c.baseChannel, c.apbChannel, c.isMissing);
            for (Apb a : c.apbs) {
                LG.Verbose(TAG, "  %s", a.ipaddress);
            }

            idx++;
        }
    }

    public void addApb(Apb ap) {
        for (Apb a : this.apbs) {
            // Matches the same address, whichever String object holds it.
            if (Objects.equals(a.ipaddress, ap.ipaddress))
            {
                return;
            }
        }

        this.apbs.add(ap);
    }

    // just get the apb that has the lowest number of users connected
    public Apb getBestApbToConnectTo() {
        Apb ret = null;

        int total = 999999; // a large number

        for (Apb a : this.apbs) {
            if (a.totalUsersConnected < total) {
                total = a.totalUsersConnected;
                ret = a;
            }
        }

        return ret;
    }

    @Override
    public int compare(Channel lhs, Channel rhs) {
        return (lhs.channel == rhs.channel ? 0 : lhs.channel > rhs.channel ? 1 : -1);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Channel)) {
            return false;
        } else {
            Channel chan = (Channel) o;
            return chan.channel == this.channel;
        }
    }

    @Override
    public String toString() {
        return "Channel{" +
                "channel=" + channel +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public int compareTo(Channel another) {
        return this.compare(this, another);
    }

    public String getNameOrChannel() {
        // Channel numbers display 1-based, so channel 0 shows as "1" unless a non-empty name
        // exists. The name is shown trimmed.
        String ret = String.valueOf(channel + 1);
        if (null != name && !name.isEmpty()) {
            ret = name.trim();
        }
        return ret;
    }

    // a missing channel has no name and a base channel of -1
    public static Channel missingChannelFactory(int apbChannel, int internal_channel) {
        return new Channel(apbChannel, internal_channel, null, true);
    }

}
