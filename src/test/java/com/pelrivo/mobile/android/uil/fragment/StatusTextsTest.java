/*
 * Drives one launch through the player's status texts: discoFailed with no box, then Express mode
 * with the single channel Expre once an express box is served and discovery reruns, kept across a
 * visit to Settings. Wi-Fi broadcasts then bring the no-network text, with a packaged ad, and the
 * Wi-Fi-off text.
 */
package com.pelrivo.mobile.android.uil.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.pelrivo.mobile.android.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** A4: no box, an express box, no Wi-Fi and Wi-Fi off, as the player tells them. */
@RunWith(RobolectricTestRunner.class)
public class StatusTextsTest extends AppHarness {

    /**
     * The state is set before the broadcast so that anything woken by CONNECTIVITY_ACTION reads
     * the new values.
     */
    private void wifiBroadcast(boolean enabled, boolean connected) {
        wifi(enabled, connected);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void noBoxThenAnExpressBoxThenNoWifi() throws Exception {
        launch("no-box.json");
        waitFor("the Flutter screen", () -> screen().contains("text: discoFailed"));

        boxes("express-box.json");
        // Discovery runs again so the express box served just above is found.
        AFAudioService.api().startDiscovery();
        channelsReceived();
        waitFor("the express title", () -> screen().contains("text: Express mode"));
        assertTrue(!screen().contains("text: discoFailed"));
        assertEquals(Arrays.asList("Expre"), channelLabels());
        waitFor("the express channel", () -> engineLines().stream().anyMatch(line -> line.endsWith("channel 1")));
        chooseFromMenu("Settings");
        screenShown(SettingsFragment.class);
        mActivity.onBackPressed();
        screenShown(PlayerFragment.class);
        waitFor("the express page after Settings", () -> Arrays.asList("Expre").equals(channelLabels()));

        wifiBroadcast(true, false);
        waitFor("no Wi-Fi", () -> screen().contains("text: Not connected to a Wi-Fi network"));
        List<String> packaged = Arrays.asList("ad: Sound everywhere: tap to learn more", "ad: Listen to the game on your phone");
        // Either packaged ad passes, since the test does not fix which one is shown.
        waitFor("a packaged ad", () -> screen().stream().anyMatch(packaged::contains));

        wifiBroadcast(false, false);
        waitFor("Wi-Fi off", () -> screen().contains("text: Wi-Fi is off"));
    }
}
