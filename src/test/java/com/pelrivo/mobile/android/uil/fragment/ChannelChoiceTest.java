package com.pelrivo.mobile.android.uil.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.pelrivo.mobile.android.AppHarness;
import com.pelrivo.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A2: a channel chosen by swiping or tapping reaches the engine, the notification and the portal. */
@RunWith(RobolectricTestRunner.class)
public class ChannelChoiceTest extends AppHarness {

    @Test
    public void swipeAndTapChooseChannels() throws Exception {
        launch("two-boxes.json");
        channelsReceived();
        engineSaid("host 127.0.0.2 channel 0");
        ViewPager pager = view(R.id.channel_pager);
        int news = pager.getCurrentItem();

        pager.setCurrentItem(news - 1);                          // swipe back to the last channel
        engineSaid("host 127.0.0.3 channel 2");                  // Kids, the second box's channel 2
        View patio = pager.findViewWithTag(news - 2);
        patio.performClick();                                    // tap the channel beside it
        engineSaid("host 127.0.0.3 channel 1");

        waitFor("the channel report", () -> mPortal.reports().stream().anyMatch(r -> "17".equals(r.get("channel"))));
        for (Map<String, String> report : mPortal.reports()) assertTrue(!"18".equals(report.get("channel")));

        mController.pause();
        assertTrue(screen().toString(), screen().contains("notification: Harbor Sports Bar / Channel Patio"));
        assertEquals(news - 2, pager.getCurrentItem());
    }
}
