/* Stand-in for ExoMedia's OnPreparedListener (that version is not served): hears of the video being ready to play. */
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
