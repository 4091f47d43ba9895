/*
 * Indexes the channels of an array of APBs so callers can find which APB and host serves a
 * channel. The constructor runs loadFromApbs, which numbers each APB by array position and passes
 * it to initChannelLists. That method accepts an APB only if its channel span overlaps none
 * already accepted, then records the span in a range set, each present channel's APB index in a
 * map and the sorted channel list under the APB's ipaddress. Lookups check the range set first,
 * then the host lists. The APB count, express flag and active index are static, so a new
 * controller overwrites them for all instances.
 */
package com.fendador.afaudiolib.bll.colleagues;

import androidx.annotation.NonNull;

import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.dal.Apb;
import com.fendador.afaudiolib.dal.Channel;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ChannelController {

    public static final String TAG = ChannelController.class.getSimpleName();

    // APB count, express flag and the active APB index
    protected static int msApbCount;
    /**
     * Being static, every controller shares it, and after loading it holds the flag of the last
     * APB in the array.
     */
    protected static boolean mIsExpressDevice;
    protected static int msActiveApbIdx = -1;

    // Channel to APB key-pairs
    protected HashMap<Integer, Integer> mChannelApbMap = new HashMap<>();

    // Available channels
    protected RangeSet<Integer> mChannelRangeSet = TreeRangeSet.create();
    /**
     * Keyed by APB ipaddress; an APB sharing an address with an earlier accepted one replaces that
     * one's list.
     */
    protected HashMap<String, List<Integer>> mHostChannelMap   = new HashMap<>();

   // APB repository
    protected final Apb[] mApbs;

    // all non-missing channels found on all apbs
    protected ArrayList<Channel> mAllChannels = new ArrayList<>();


    /**
     * The active index is static, so one left by an earlier controller survives if it is in range
     * for this array; otherwise it becomes 0.
     */
    public ChannelController(@NonNull Apb[] apbs) {
        mApbs = apbs;

        msApbCount = apbs.length;

        loadFromApbs();
        // The engine plays the first box until a channel is set on another one
        if (getActiveApb() == null) setActiveApbIndex(0);
    }


    @Override
    public String toString() {
        return "ChannelController{" +
                " apbCount=" + msApbCount +
                ", mChannelRangeSet=" + mChannelRangeSet +
                ", mHostChannelMap=" + mHostChannelMap +
                '}';
    }


    public boolean isExpressDevice(){
        return mIsExpressDevice;
    }

    public int getActiveApbIndex(){
        return msActiveApbIdx;
    }

    @NonNull
    public ArrayList<Channel> getAllChannels() {
        return mAllChannels;
    }

    public Apb getActiveApb() {
        // Returns null for an index still at -1 or past the end, e.g. index 3 with two APBs.
        if (mApbs == null || msActiveApbIdx < 0 || msActiveApbIdx >= mApbs.length) return null;
        return mApbs[msActiveApbIdx];
    }

    /**
     * No range check here; getActiveApb returns null for an out-of-range index.
     */
    public ChannelController setActiveApbIndex(int activeApbIndex){
        msActiveApbIdx = activeApbIndex;
        return this;
    }

    public Apb[] getApbs() {
        return mApbs;
    }

    public int getApbCount(){
        return (mApbs!=null)? mApbs.length: -1;
    }

    public int getAudioMode() {
        final Apb activeApb = getActiveApb();
        // Falls back to stereo when no APB is active or the index is out of range.
        return (null != activeApb)
                ? activeApb.getAudioMode()
                : Apb.WAIOMODE_STEREO;
    }

    public Apb apbForChannel(int channel, AtomicInteger apbIndex) {
        // Only channels that initChannelLists mapped are found, so a missing channel or one on a
        // rejected APB gives null and leaves apbIndex unchanged.
        if (mChannelApbMap.containsKey(channel)) {
            int at = mChannelApbMap.get(channel);
            if(null !=mApbs && mApbs.length>at) {
                Apb apb = mApbs[at];
                if (null != apbIndex) apbIndex.set(at);
                return apb;
            }
        }
        return null;
    }

    // Returns the apb the channel considers best, and stores its index in apbIndex
    public Apb findBestApbForChannel(int channel, AtomicInteger apbIndex){
        Channel foundChannel = Channel.FindChannelForChannelNum(channel);
        if(null==foundChannel) return null;
        Apb bestApb = foundChannel.getBestApbToConnectTo();
        LG.Verbose(TAG, "Found apb ip address: %s", bestApb.ipaddress);
        // Scans all APBs, so apbIndex ends at the last match; with no match it keeps its old
        // value.
        for(int i=0, n=mApbs.length; i<n; i++){
            if(mApbs[i].ipaddress == bestApb.ipaddress){
                apbIndex.set(i);
            }
        }
        return bestApb;
    }

    // Find the host for a channel
    public String hostForChannel(int channel) {
        // The range set is only a quick filter: a channel inside an accepted range can still be
        // missing and then yields null after the host scan.
        if (!mChannelRangeSet.contains(channel))
            return null;
        for (Map.Entry<String, List<Integer>> entry: mHostChannelMap.entrySet()) {
            String address = entry.getKey();
            for (int chan: entry.getValue()) {
                if (chan == channel)
                    return address;
            }
        }
        return null;
    }

    // Number of hosts with channel chunks
    public int getHostCount() {
        return mHostChannelMap.size();
    }


    // Load different objects (channel ranges, channel-host, host-channels))
    public ChannelController loadFromApbs() {
        int numValidApbs = 0;
        int apbPosition = 0;

        if(mApbs!=null && mApbs.length>0) {
            mIsExpressDevice = false;
            mAllChannels.clear();
            // A second load starts from empty indexes, so the same ranges are accepted again.
            mChannelRangeSet.clear();
            mChannelApbMap.clear();
            mHostChannelMap.clear();
            for (Apb apb : mApbs) {
                // Set before initChannelLists so its single-channel rule sees this APB's flag.
                mIsExpressDevice = apb.isExpressDevice;
                // The index is the APB's position in the array, which apbForChannel reads.
                apb.apbIndex = apbPosition++;

                // An APB without channels still gets its index but is not counted as valid.
                if (apb.waioChannels == null || apb.waioChannels.length <= 0) {
                    continue;
                }

                if (initChannelLists(apb)) {
                    numValidApbs++;
                }
            }
        }

        LG.Debug(TAG, "THERE ARE %d VALID APBS", numValidApbs);
        // msApbCount is the array length, so any APB without channels or with a rejected range
        // triggers the warning.
        if (numValidApbs-msApbCount!=0) {
            LG.Warn(TAG, "VALID APBS DON'T MATCH ALL APBS FOUND!");
        }

        return this;
    }


    public List<Integer> getChannelList(){
        List<Integer> channels = new ArrayList<>();

        // Collects only non-missing channels, then sorts, e.g. hosts holding [7,8] and [1,3] give
        // [1,3,7,8]; with no hosts the empty list is returned.
        if(null!=mHostChannelMap && !mHostChannelMap.isEmpty()){
            channels = new ArrayList<>(mHostChannelMap.size());
            for(Map.Entry<String, List<Integer>> entry : mHostChannelMap.entrySet()){

                for(int chan: entry.getValue()){
                    channels.add(chan);
                }
            }
        }

        if(!channels.isEmpty()){
            Collections.sort(channels);
        }

        return channels;
    }


    /**
     * Spits out so called Discrete channels. They are all the channels in the chunks
     * @return every channel number covered by the channel ranges
     */
    public List<Integer> getFullChannelList(){
        // Unlike getChannelList, this expands whole ranges, so missing channels are included, e.g.
        // ranges [1..3] and [7..8] give 1,2,3,7,8 in ascending order.
        List<Integer> channels = new ArrayList<>();
        if (null!=mChannelRangeSet && !mChannelRangeSet.isEmpty()) {
            Set<Range<Integer>> ranges = mChannelRangeSet.asRanges();
            Iterator<Range<Integer>> iter = ranges!=null && ranges.iterator()!=null ? ranges.iterator(): null;
            Range<Integer> range =  (null != iter && iter.hasNext())? iter.next(): null;

            while(null != range) {
                channels.addAll(ImmutableList.copyOf(ContiguousSet.create(range, DiscreteDomain.integers())));
                range = (iter.hasNext())? iter.next(): null;
            }
            LG.Info(TAG, "Channel list is: %s", channels);
        }

        return channels;
    }


    public int[] getChannels(){
        List<Integer> lChannels = getFullChannelList();
        // An empty list yields null rather than an empty array, unlike getApbChannels.
        int[] channels = (!lChannels.isEmpty())
                ? new int[lChannels.size()]
                : null;

        if(null!= channels){
            int idx=0;
            for(int channel: lChannels){
                channels[idx] = channel;
                idx++;
            }
        }

        return channels;
    }

    public Channel[] getApbChannels(){
        Channel[] apbChannels = new Channel[0];

        if(!mAllChannels.isEmpty()){
            apbChannels = mAllChannels.toArray(new Channel[mAllChannels.size()]);
        }

        return apbChannels;
    }


    public boolean hasChannels() {
        // Counts only non-missing channels, so an APB whose channels are all missing adds nothing
        // here.
        return getChannelList().size() > 0;
    }

    public boolean hasChannel(int channel) {
        if (!mChannelRangeSet.contains(channel))
            return false;
        for (Map.Entry<String, List<Integer>> entry: mHostChannelMap.entrySet()) {
            for (int chan: entry.getValue()) {
                if (chan == channel)
                    return true;
            }
        }
        return false;
    }


    // Sub-add a host's new channel ranges to the range set
    protected boolean initChannelLists(Apb apb) {

        // The span comes from the first and last entries of waioChannels, so their order decides
        // the bounds.
        int channelLowerBound = -1;
        int channelUpperBound = -1;
        boolean hasNewChannels = false;

        int rangeCountBefore = mChannelRangeSet!=null? mChannelRangeSet.asRanges().size(): 0;

        if (apb.waioChannels != null && apb.waioChannels.length > 0) {
            channelLowerBound =  apb.waioChannels[0].channel;
            channelUpperBound =  apb.waioChannels[apb.waioChannels.length -1].channel;

        }else
            return hasNewChannels;

        // A non-express APB needs two distinct bounds, e.g. a single channel 5 gives [5..5] and is
        // rejected; an express APB may hold one channel.
        if(!mIsExpressDevice && channelLowerBound >= channelUpperBound)
            return hasNewChannels;

        // Only accept new channel ranges
        Range<Integer> channelRange = Range.closed(channelLowerBound, channelUpperBound);
        // Any overlap is rejected, so a range that encloses an existing one, e.g. [1..10] over
        // [5..6], is too.
        if (mChannelRangeSet.intersects(channelRange)){
            // A refused APB leaves the maps untouched, e.g. with [10..12] taken, an APB offering
            // [12..15] is refused and its channels stay unreachable.
            return hasNewChannels;
        }

        // Add the range
        hasNewChannels = true;
        mChannelRangeSet.add(channelRange);

        // Assign channel-host relationships
        List<Integer> channelList = new ArrayList<>(apb.waioChannels.length);
        for (Channel aChannel: apb.waioChannels) {
            // Every channel, missing or not, gets its APB's index, but only present ones enter the
            // lookups and mAllChannels.
            aChannel.apbIndex = apb.apbIndex;
            if(!aChannel.isMissing){
                channelList.add(aChannel.channel);
                mChannelApbMap.put(aChannel.channel, aChannel.apbIndex);
                mAllChannels.add(aChannel);
            }
        }

        Collections.sort(channelList);
        mHostChannelMap.put(apb.ipaddress, channelList);


        // Reports new channels only if the set gained a separate range; an add that merged into an
        // existing range counts as none.
        final boolean rangeCountGrew = mChannelRangeSet.asRanges().size() > rangeCountBefore;
        if (!rangeCountGrew) {
            hasNewChannels = false;
        }

        return hasNewChannels;
    }

} // class
