/*
 * Launches with the two-boxes file and checks that the pager fills with both boxes' seven channels
 * in order and that the loading view goes away. It also checks that the action bar shows and that
 * the engine reports finding two boxes and tuning the first box's channel 0.
 */
package com.pelrivo.mobile.android.uil.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelrivo.mobile.android.AppHarness;
import com.pelrivo.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A1: the app starts on the loading view, then shows the player with the boxes' channels. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppHarness {

    @Test
    public void thePlayerShowsTheChannelsOfTheBoxesFound() throws Exception {
        launch("two-boxes.json");
        channelsReceived();
        // Waiting for all seven labels keeps the order check from running on a half-filled pager.
        waitFor("the pager", () -> channelLabels().size() == 7);

        assertEquals("[LOUNG, PATIO, KIDS, NEWS, SPORT, MUSIC, MOVIE]", channelLabels().toString());
        waitFor("the loading view gone", () -> view(R.id.loading_view).getVisibility() == View.GONE);
        assertTrue(screen().contains("action bar: shown"));
        engineSaid("discovery found 2 boxes");
        engineSaid("host 127.0.0.2 channel 0");
    }
}
