/*
 * A ViewPager adapter that always shows exactly one page: an inflated channel view whose button
 * carries the stored channel and either the stored name or a logo. instantiateItem builds a fresh
 * page through getItem and attaches it, and destroyItem detaches it. The page view itself is the
 * key, so isViewFromObject compares by identity. The page-change and click callbacks do nothing.
 */
package com.pelrivo.mobile.android.uil.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.uil.view.ChannelButton;
import com.pelrivo.mobile.android.uil.view.ChannelButtonLayout;

public class SingleChannelAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, View.OnClickListener {
	
	protected Context mContext;	
	protected LayoutInflater mInflater;	
	protected String mName;
	protected int mChannel;
	
	/**
	 * The inflater is created only when a context is given, and getItem uses it without a check,
	 * so pages can only be built with a non-null context.
	 */
	public SingleChannelAdapter(Context context, String name, int channel) {
		super();
		this.mContext = context;
		if (this.mContext!=null) {
			this.mInflater = LayoutInflater.from(mContext);
			
		}
		this.mName = name;
		this.mChannel = channel;		
	}

	/**
	 * A null container yields null, and no page is built.
	 */
	public Object instantiateItem(ViewGroup container, int position) {
		LinearLayout result = null;
		if (container!=null) {
			result = getItem(position);			
			container.addView(result);
		}
		return result;
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		if (container!=null && object!=null) {
			// The cast holds because instantiateItem returned the page view as its key.
			View layout = (View) object;
			container.removeView(layout);
		}
	}
	
	/**
	 * Each call inflates a new page with no reuse. The inflation has no parent, so the view is
	 * detached until instantiateItem adds it to the container.
	 */
	public LinearLayout getItem(int position) {
		
		LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.view_channel, null);
    	ChannelButtonLayout channelLayout = (ChannelButtonLayout) layout.findViewById(R.id.channel_layout);
		ChannelButton button = (ChannelButton) layout.findViewById(R.id.channel_button);
		// The page position is stored as an Integer tag, which lets a click handler tell which
		// page's button was pressed.
		button.setTag(Integer.valueOf(position));
		button.setOnClickListener(this);
		button.setSelected(false);
		// The value 2 equals ChannelButtonLayout's default scale, so this keeps pages at that
		// size.
		channelLayout.setScale(2f);		
		
		// update channel and name for item
		button.setChannel(mChannel, false);
		
		// The name must be non-null. An empty name clears the button text and shows the stacked
		// logo background instead.
		if (mName.length()>0) {
			button.setTextValue(mName);			
		} else {
			button.setText(null);
			button.setBackgroundResource(R.drawable.ic_stacked_logo);
		}
		
		return layout;
	}   
	
	/////////////////////////////////////////////////////////////////////////////////
    // ViewPager.OnPageChangeListener										VIEWPAGER //
	/////////////////////////////////////////////////////////////////////////////////
	
	public int getCount() {
		// There is one page, so position is always 0.
		return 1;
	}

	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

// Nothing to do for this adapter class
	
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// nothing to do		
	}

    public void onPageSelected(int position) {
    	// nothing to do
    }

    public void onPageScrollStateChanged(int state) {
    	// nothing to do
    }	

////////////////////////////////////////////////////////////////////////
// View.OnClickListener 										VIEW //
////////////////////////////////////////////////////////////////////////
	
	public void onClick(View v) {
		// Nothing to do for this class
	}	

	
}
