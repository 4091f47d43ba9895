/*
 * Launches with the mono-box file and checks that the app keeps its default look: all three
 * pictures hidden, no customizations held and no dialog shown. It also checks that the pager holds
 * 32 channel pages for each loop.
 */
package com.pelrivo.mobile.android.bll.colleagues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.pelrivo.mobile.android.AppHarness;
import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.uil.adapter.ChannelViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A6: a box whose serial the portal does not know keeps the default look; a mono box has 32 channels (A2). */
@RunWith(RobolectricTestRunner.class)
public class DefaultLookTest extends AppHarness {

    @Test
    public void unknownSerialKeepsTheDefaultLook() throws Exception {
        launch("mono-box.json");
        // The file must announce a mono box, because the page count checked at the end depends on
        // that mode.
        assertEquals(1, channelsReceived().apbAudioMode);             // announced as mono
        waitFor("the player", () -> view(R.id.loading_view).getVisibility() == View.GONE);

        assertTrue(screen().toString(), screen().contains("look: logo hidden, large logo hidden, background hidden"));
        assertFalse(CustomizationController.get().hasCustomizations());
        assertTrue(screen().stream().noneMatch(line -> line.startsWith("dialog")));
        // 32 pages per loop for mode 1; in mode 2 a loop has 16, as ChannelViewAdapterTest shows.
        assertEquals(32 * ChannelViewAdapter.LOOPS, ((ViewPager) view(R.id.channel_pager)).getAdapter().getCount());
    }
}
