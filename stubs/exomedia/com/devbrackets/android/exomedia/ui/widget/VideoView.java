/*
 * Stand-in for ExoMedia's VideoView (that version is not served): hands playback to Android's
 * own android.widget.VideoView, with ExoMedia's listeners.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends android.widget.VideoView {

    private OnBufferUpdateListener mBufferListener;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBufferUpdateListener(OnBufferUpdateListener listener) {
        mBufferListener = listener;
    }

    /**
     * Buffer updates reach mBufferListener only after an OnPreparedListener is set and the video
     * is prepared, unlike ExoMedia, which reports them without one.
     */
    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(player -> {
            player.setOnBufferingUpdateListener((mp, percent) -> {
                if (mBufferListener != null) mBufferListener.onBufferingUpdate(percent);
            });
            listener.onPrepared();
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        super.setOnCompletionListener(player -> listener.onCompletion());
    }
}
