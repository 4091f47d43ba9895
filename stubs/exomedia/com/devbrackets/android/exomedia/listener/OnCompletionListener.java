/* Stand-in for ExoMedia's OnCompletionListener (that version is not served): hears of the end of playback. */
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
