/*
 * Feeds a ViewPager a long, repeating strip of channel buttons so that swiping seems endless, and
 * turns swipes and taps into channel-selection messages sent through the audio service API. Pages
 * are built by getItem inside instantiateItem and kept in registeredViews by pager position.
 * onPageScrolled reads those same views back to grow the centred button and shrink its neighbours
 * as the offset changes. The page count and the middle start page sit in static fields (PAGES,
 * FIRST_PAGE) that the constructors and setMode rewrite, so they and the current and previous
 * positions are shared by every instance. A pager position maps to a slot as position % PAGES; the
 * slot is looked up in the Integer list or the Channel list, or used as the channel number itself
 * in the default modes.
 */
package com.pelrivo.mobile.android.uil.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.dal.Channel;
import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.uil.view.ChannelButton;
import com.pelrivo.mobile.android.uil.view.ChannelButtonLayout;

import java.util.ArrayList;
import java.util.List;

public class ChannelViewAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, View.OnClickListener {

    public static final String TAG = ChannelViewAdapter.class.getSimpleName();

    /**
     * How many different items we want to use to simulate the real size of your data.
     */
    public static int PAGES = 100;
    /**
     * Number of times the pages are repeated to simulate infinite looping.
     */
    public static final int LOOPS = 40;

    /**
     * Our variable for the first page. We want this placed directly
     * in the middle so we can scroll back or forward infinitely.
     */
    public static int FIRST_PAGE = PAGES * LOOPS / 2;

    /**
     * Max scale size we want to use for our center ChannelButton. We use 2 because we
     * want the center ChannelButton to be twice as large as our other smaller sized pagers.
     */
    public static final float BIG_SCALE = 2.0f;

    /**
     * Smallest scale size we want for our pagers.
     */
    public static final float SMALL_SCALE = 0.7f;

    /**
     * Our diff scale size. We want to take the total size of our scale difference
     * and adjust the level by percentage.
     */
    public static final float DIFF_SCALE = 1.3f;

    /**
     * Our current or scaled size.
     */
    protected float scale;

    /**
     * Views we want to keep as references for scaling items.
     */
    protected ChannelButtonLayout cur = null;
    /**
     * prev, cur and next are fetched again on every onPageScrolled from registeredViews. They are
     * null whenever that neighbouring page is not currently instantiated.
     */
    protected ChannelButtonLayout next = null;
    protected ChannelButtonLayout prev = null;

    protected Context mContext;
    protected LayoutInflater mInflater;

    /**
     * Views we need to keep registered for our onclick events, keyed by pager position.
     */
    protected SparseArray<LinearLayout> registeredViews = new SparseArray<>();

    /**
     * DEFAULT_* types number each button by its slot index. CHANNELS_* types take the button's
     * channel from a supplied list, as isChannelPagerType and getItem decide.
     */
    public enum ChannelPagerType {
        NONE(0),
        DEFAULT_STEREO(16),
        DEFAULT_MONO(32),
        CHANNELS_STEREO(64),
        CHANNELS_MONO(128),
        ;

        public final int mode;

        ChannelPagerType(int mode) {
            this.mode = mode;
        }
    }

    /**
     * Stays DEFAULT_STEREO unless a constructor receives a non-empty list. In that case it becomes
     * CHANNELS_STEREO, and setMode may later switch it to mono.
     */
    protected ChannelPagerType mPagerType = ChannelPagerType.DEFAULT_STEREO;
    protected List<Integer> mChannels = new ArrayList<>();
    protected final List<Channel> mApbChannels;

    /**
     * Static, so every adapter instance shares these values, and getCurrentChannel can read them
     * without an instance.
     */
    protected static int mCurrentChannel = 0;
    protected static int mCurrentPosition = 0;
    protected static int mPreviousPosition = 0;
    /**
     * Set only by the Channel-list constructor, and only when the first Channel's number is above
     * zero. The adapter itself never adds it to a slot; it is only returned by getChannelOffset.
     */
    protected int mChannelOffset = 0;

    /**
     * With a null or empty list, the type stays default and the static PAGES keeps whatever value
     * it last had. With a list of 5 channels, PAGES becomes 5, FIRST_PAGE becomes 5*40/2 = 100 and
     * getCount returns 200.
     */
    public ChannelViewAdapter(Context context, List<Integer> channels) {
        mApbChannels = null;
        mContext = context;
        if (null != mContext)
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (null != channels && !channels.isEmpty()) {
            mChannels = new ArrayList<>(channels);
            PAGES = mChannels.size();
            FIRST_PAGE = PAGES * LOOPS / 2;

            mPagerType = ChannelPagerType.CHANNELS_STEREO;
        }
    }

    /**
     * The boolean is not read; it only picks this overload. mChannels stays empty here, which lets
     * getItem fall through to the Channel list. For example, if the first Channel is numbered 3,
     * the offset becomes 3.
     */
    public ChannelViewAdapter(Context context, List<Channel> apbChannelList, boolean apbMode) {
        mContext = context;
        if (null != mContext)
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (null != apbChannelList && !apbChannelList.isEmpty()) {
            mApbChannels = new ArrayList<>(apbChannelList);
            PAGES = mApbChannels.size();
            FIRST_PAGE = PAGES * LOOPS / 2;

            mPagerType = ChannelPagerType.CHANNELS_STEREO;

            final Channel firstChannel = mApbChannels.get(0);
            if (firstChannel.channel > 0) {
                mChannelOffset = firstChannel.channel;
                LG.Debug(TAG, "CHANNELS STARTING AT OFFSET: %d", mChannelOffset);
            }
        }
        else {
            mApbChannels = null;
        }
    }

    @Override
    public void onClick(View v) {
        // getItem stores the pager position as the button's tag, so parsing the tag gives the
        // position back. With PAGES 16, position 203 gives slot 11. That slot index is sent as the
        // channel, not a number looked up from a list.
        if (v != null && v.getTag() != null) {
            mPreviousPosition = mCurrentPosition;
            mCurrentPosition = Integer.valueOf(String.valueOf(v.getTag()));

            mCurrentChannel = mCurrentPosition % PAGES;

            AFAudioService.api().outMsgs().send(new AfApi.ChannelSelectedMsg(mCurrentChannel, true));

            v.setSelected(true);
            v.invalidate();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Keeps the scales within range. At offset 0 the current button is 2.0 and the next is
        // 0.7. At offset 1 they swap. At 0.5 both are 1.35.
        if (positionOffset >= 0f && positionOffset <= 1f) {

            updateButtonsScale(position, positionOffset);
        }
    }

    /**
     * The previous button gets the same growing scale as the next button. All three views come
     * from registeredViews, so only instantiated pages are resized.
     */
    protected void updateButtonsScale( int position, float positionOffset ) {
        try {

            prev = getChannelButtonLayout( position - 1 );
            cur = getChannelButtonLayout( position );
            next = getChannelButtonLayout( position + 1 );

            // The next page may not be instantiated yet, and returning here avoids dereferencing
            // it. A missing previous page is allowed and is handled below.
            if( null == cur || null == next ) {
                LG.Error(TAG, "Current or next layout null");
                return;
            }

            // Setting the scale of the next/prev/current buttons to be relative to its current size.

            if( null != prev ) {
                prev.setSelected(false);
                prev.setScale((SMALL_SCALE + DIFF_SCALE * positionOffset));
                prev.invalidate();
            }

            cur.setScale((BIG_SCALE - DIFF_SCALE * positionOffset));
            cur.setSelected(true);

            next.setScale((SMALL_SCALE + DIFF_SCALE * positionOffset));
            next.setSelected(false);

            cur.invalidate();
            next.invalidate();

        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no view is registered at that position, for example after destroyItem has
     * removed an offscreen page.
     */
    protected ChannelButtonLayout getChannelButtonLayout( int index ) {

        ChannelButtonLayout buttonLayout = null;

        LinearLayout view = registeredViews.get( index );

        if( null != view ) {
            buttonLayout = (ChannelButtonLayout) view.findViewById( R.id.channel_layout );
        }

        return buttonLayout;
    }

    @Override
    public void onPageSelected(final int position) {
        if (position != mCurrentPosition) {
            // When both fields are still 0 (nothing selected yet), the previous position is set to
            // the new one so that swipe direction isn't measured from 0. Later, the old current
            // position becomes the previous one.
            mPreviousPosition = (mCurrentPosition == 0 && mPreviousPosition == 0) ? position : mCurrentPosition;
            mCurrentPosition = position;
        }
        if (isChannelPagerType()) {
            int channel = -1;
            // The Channel list is checked before the Integer list. If neither covers the slot,
            // channel stays -1, a warning is logged and no message is sent.
            int index = position % PAGES;

            if (mApbChannels != null && mApbChannels.size() > index) {
                channel = mApbChannels.get(index).channel;
            }
            else if (mChannels != null && mChannels.size() > index) {
                channel = mChannels.get(index);
            }

            final LinearLayout view = registeredViews.get(position);
            {
                if (null != view) {
                    final ChannelButton btn = (ChannelButton) view.findViewById(R.id.channel_button);
                    LG.Info(TAG, "Selected channel: %d - %s", channel, btn.getText().toString());
                    btn.setSelected(true);
                }
            }
            if (channel >= 0) {
                mCurrentChannel = channel;
                sendChannelSelectedEvent(channel);
            }
            else {
                LG.Warn(TAG, "FAILED TO GET CHANNEL AT POSITION: %d", index);
            }
        }
        else {
            // In the default modes the slot index is itself the channel. For example, position 805
            // with PAGES 16 sends channel 5.
            sendChannelSelectedEvent(position % PAGES);
        }
    }

    protected void sendChannelSelectedEvent(final int channel) {
        mCurrentChannel = channel;
        // Swipes use this three-argument message, while taps in onClick use the two-argument one.
        AFAudioService.api().outMsgs().send(new AfApi.ChannelSelectedMsg(channel, false, true));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // With PAGES 16 this is 640 pages, and FIRST_PAGE (320) sits in the middle, so there is
        // room to scroll either way.
        return PAGES * LOOPS;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout layout = null;
        try {
            if (null != container) {
                layout = getItem(position);
                container.addView(layout);

                // hang on to the reference for later
                registeredViews.put(position, layout);
            }
        }
        catch (Exception e) {
            LG.Error(TAG, "FAILED TO INSTANTIATE ITEM", e);
        }
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (null != container)
            container.removeView((View) object);

        // Dropping the registration stops scaling and selection from touching views the pager has
        // discarded.
        registeredViews.remove(position);
    }

    public static int getCurrentChannel() {
        // Returns the slot index of the current position, not a channel number taken from a list.
        return (mCurrentPosition % PAGES);
    }

    /**
     * Clears only the selected state of the buttons on registered pages; scales are left as they
     * are.
     */
    public void resetChannels() {

        final int count = registeredViews.size();
        for (int i = 0; i < count; i++) {
            final int key = registeredViews.keyAt(i);
            final LinearLayout view = registeredViews.get(key);
            {
                if (null != view) {
                    final ChannelButton btn = (ChannelButton) view.findViewById(R.id.channel_button);
                    if (null != btn) {
                        btn.setSelected(false);
                    }
                }
            }
        }
    }

    // Allows us to quickly get the previous selected channel,
    // so we can determine the direction of the swipe.
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public int getPreviousPosition() {
        return mPreviousPosition;
    }

    public int getChannelOffset() { return mChannelOffset; }

    public LinearLayout getItem(int position) {
        // Only FIRST_PAGE starts big, and every other page starts small. Scrolling re-scales pages
        // afterwards through updateButtonsScale.
        scale = SMALL_SCALE;

        // Set the current view scale.
        if (position == FIRST_PAGE) {
            scale = BIG_SCALE;
        }

        // Build the button, set position index as tag.
        final LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.view_channel, null);

        final ChannelButtonLayout channelLayout = (ChannelButtonLayout) layout.findViewById(R.id.channel_layout);

        final ChannelButton channelButton = (ChannelButton) layout.findViewById(R.id.channel_button);
        channelButton.setTag(position);
        channelButton.setOnClickListener(this);
        channelButton.setSelected(false);

        channelLayout.setScale(scale);

        // Never go beyond the default number of pages (the PAGES value is dependent
        // on setMode() and if channel params are given, it will be set to the size
        // of the channel list).
        int pageIndex = position % PAGES;
        if (isDefaultPagerType()) {
            channelButton.setChannel(pageIndex);
        }
        else {
            // The Integer list is tried first. Because the Channel-list constructor leaves it
            // empty, adapters built from Channels always reach the second branch, which shows the
            // upper-cased name or channel as the button text.
            if (pageIndex < mChannels.size()) {
                // Capture the channel value.
                channelButton.setChannel(mChannels.get(pageIndex).intValue());
            }
            else if( pageIndex < mApbChannels.size() ) {
                final Channel channel = mApbChannels.get(pageIndex);
                String title = channel.getNameOrChannel();
                channelButton.setChannel(channel);
                channelButton.setTextValue(title.toUpperCase());
                channelButton.requestLayout();
            }
        }

        return layout;
    }

    public boolean isChannelPagerType() {
        return (ChannelPagerType.CHANNELS_MONO == mPagerType ||
                ChannelPagerType.CHANNELS_STEREO == mPagerType);
    }

    public boolean isDefaultPagerType() {
        return !isChannelPagerType();
    }

    /**
     * Changes only the type. PAGES and FIRST_PAGE are recomputed only by setMode or a constructor.
     */
    public ChannelViewAdapter setChannelPagerType( ChannelPagerType type ) {
        mPagerType = type;
        return this;
    }

    /**
     * Default types fix PAGES at 32 for mono and 16 otherwise, while channel types keep the list
     * size and only switch between mono and stereo. For example, mode 1 in a default type gives
     * PAGES 32, FIRST_PAGE 640 and a count of 1280. notifyDataSetChanged makes the pager fetch the
     * new count.
     */
    public ChannelViewAdapter setMode(int mode) {
        if (isDefaultPagerType()) {
            if (isMono(mode)) {
                mPagerType = ChannelPagerType.DEFAULT_MONO;
                PAGES = 32;
            } else {
                PAGES = 16;
                mPagerType = ChannelPagerType.DEFAULT_STEREO;
            }
        }
        // Else keep
        else {
            if (!mChannels.isEmpty()) {
                PAGES = mChannels.size();
                mPagerType = isMono(mode) ? ChannelPagerType.CHANNELS_MONO : ChannelPagerType.CHANNELS_STEREO;
            } else if (!mApbChannels.isEmpty()) {
                PAGES = mApbChannels.size();
                mPagerType = isMono(mode) ? ChannelPagerType.CHANNELS_MONO : ChannelPagerType.CHANNELS_STEREO;
            }
        }

        FIRST_PAGE = PAGES * LOOPS / 2;
        notifyDataSetChanged();
        return this;
    }

    protected boolean isMono( final int mode ) {
        // Only exactly 1 counts as mono. setMode treats every other value as stereo.
        return (mode == 1);
    }

    protected boolean isStereo( final int mode ) {
        return (mode == 2);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Detaches each registered view from its parent, then empties the registry. A failure on one
     * view is caught so the loop still reaches the others. Returns this for chaining.
     */
    public ChannelViewAdapter clearAll() {

        if (registeredViews != null) {
            final int count = registeredViews.size();
            for (int i = 0; i < count; i++) {
                try {
                    final View v = registeredViews.valueAt(i);
                    {
                        if (v != null) {
                            if (v.getParent() != null)
                                ((ViewGroup) v.getParent()).removeView(v);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            registeredViews.clear();
        }

        return this;
    }

}
