/*
 * A LinearLayout that scales its drawing about its own centre by a settable factor, 2 by default.
 */
package com.pelrivo.mobile.android.uil.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ChannelButtonLayout extends LinearLayout {
	
	private float mScale = 2f;

	public ChannelButtonLayout(Context context) {
		super(context);
		// A layout skips onDraw unless told otherwise, and onDraw applies the scale.
		setWillNotDraw(false);
	}
	
    public ChannelButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }	
	
    public void setScale(float scale) {
    	this.mScale = scale;
    	// invalidate forces a redraw so the new factor takes effect.
    	invalidate();
    }
    
	@Override
	protected void onDraw(Canvas canvas) {		
	    int x = getWidth();
	    int y = getHeight();
		// A 100×60 view with scale 2 pivots at (50, 30). Integer division drops the half pixel for
		// odd sizes.
		canvas.scale(mScale, mScale, x / 2, y / 2);
		super.onDraw(canvas);
	}   	

}
