/*
 * Points the app at a local port nobody listens on, so the portal cannot be reached. It then
 * checks that the no-internet message arrives and packaged ads show, that the first ad's tap opens
 * its link, that the player still lists both boxes' seven channels, and that a swipe which changes
 * channel brings the next packaged ad.
 */
package com.pelrivo.mobile.android.bll.colleagues;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.fendador.afaudiolib.api.AfApi;
import com.pelrivo.mobile.android.AppHarness;
import com.pelrivo.mobile.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** A5: without internet the player starts with the packaged ads, which rotate and open their link. */
@RunWith(RobolectricTestRunner.class)
public class PackagedAdsTest extends AppHarness {

    /**
     * The host is a JVM-wide property, so it is cleared after each test; otherwise later tests in
     * the same run would reach the closed port.
     */
    @After
    public void clearHost() {
        System.clearProperty("rest.host");
    }

    @Test
    public void packagedAdsWithoutInternet() throws Exception {
        // Port 0 lets the system pick a free port, and the socket is closed when the try block
        // ends, so nothing listens there when the app starts.
        try (ServerSocket socket = new ServerSocket(0)) {       // a portal that does not answer
            System.setProperty("rest.host", "http://127.0.0.1:" + socket.getLocalPort());
        }
        launch("two-boxes.json");
        await(AfApi.NoInternetDetectedMsg.class);

        advanceUntil("a packaged ad", () -> screen().contains("ad: Sound everywhere: tap to learn more"));
        // Earlier pages are cleared so openedPage returns the one this tap opens.
        forgetOpenedPages();
        tapPage(view(R.id.adWebView));
        assertEquals("android.intent.action.VIEW https://www.example.com/audio", openedPage());

        waitFor("the player", () -> view(R.id.loading_view).getVisibility() == View.GONE);
        assertEquals("[LOUNG, PATIO, KIDS, NEWS, SPORT, MUSIC, MOVIE]", channelLabels().toString());
        ViewPager pager = view(R.id.channel_pager);
        pager.setCurrentItem(pager.getCurrentItem() - 1);        // swipe back to Kids
        // The swipe back must reach the second box's channel 2, the page ChannelChoiceTest calls
        // Kids.
        engineSaid("host 127.0.0.3 channel 2");
        advanceUntil("the next packaged ad", () -> screen().contains("ad: Listen to the game on your phone"));
    }
}
