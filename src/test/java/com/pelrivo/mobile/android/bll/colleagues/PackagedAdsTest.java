package com.pelrivo.mobile.android.bll.colleagues;

import static org.junit.Assert.assertEquals;

import com.fendador.afaudiolib.api.AfApi;
import com.pelrivo.mobile.android.AppHarness;
import com.pelrivo.mobile.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** A5: without internet the app's packaged ads show, and open their link. */
@RunWith(RobolectricTestRunner.class)
public class PackagedAdsTest extends AppHarness {

    @After
    public void clearHost() {
        System.clearProperty("rest.host");
    }

    @Test
    public void packagedAdsWithoutInternet() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {       // a portal that does not answer
            System.setProperty("rest.host", "http://127.0.0.1:" + socket.getLocalPort());
        }
        launch("two-boxes.json");
        await(AfApi.NoInternetDetectedMsg.class);

        advanceUntil("a packaged ad", () -> screen().contains("ad: Sound everywhere: tap to learn more"));
        forgetOpenedPages();
        tapPage(view(R.id.adWebView));
        assertEquals("android.intent.action.VIEW https://www.example.com/audio", openedPage());
    }
}
