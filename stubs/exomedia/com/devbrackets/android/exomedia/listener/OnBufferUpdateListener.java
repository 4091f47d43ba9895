/* Stand-in for ExoMedia's OnBufferUpdateListener (that version is not served): hears of buffering progress. */
package com.devbrackets.android.exomedia.listener;

public interface OnBufferUpdateListener {
    void onBufferingUpdate(int percent);
}
