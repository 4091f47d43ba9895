/*
 * Starts the player, puts it in the background and taps the notification's action at index 2
 * twice. It then checks that the engine moves to the first box's channel 2 and that the pager
 * shows MUSIC once the app returns.
 */
package com.pelrivo.mobile.android.uil.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelrivo.mobile.android.AppHarness;
import com.pelrivo.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A9: a channel changed from the notification in the background shows on return. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundChannelTest extends AppHarness {

    /**
     * Each page is tagged with its position, so the text view tagged with the current item is the
     * page on screen.
     */
    private String currentChannel() {
        ViewPager pager = view(R.id.channel_pager);
        return ((TextView) pager.findViewWithTag(pager.getCurrentItem())).getText().toString();
    }

    @Test
    public void theNotificationsChannelShowsOnReturn() throws Exception {
        startPlayer("two-boxes.json");
        engineSaid("host 127.0.0.2 channel 0");
        assertEquals("NEWS", currentChannel());

        mController.pause();
        tapNotificationAction(2);                                  // next, twice
        tapNotificationAction(2);
        engineSaid("host 127.0.0.2 channel 2");
        // stop, restart and resume replay a return from the background, so the pager must pick up
        // a channel that changed while it was hidden.
        mController.stop().restart().resume();

        // Two steps on from NEWS is MUSIC, following the label order NEWS, SPORT, MUSIC.
        advanceUntil("the channel shown", () -> "MUSIC".equals(currentChannel()));
    }
}
