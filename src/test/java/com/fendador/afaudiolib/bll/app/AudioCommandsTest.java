/*
 * Drives the audio service through its commands and checks, in order, the lines the engine logs:
 * init, pause, resume, discovery start and stop, and destroy. It then builds a new service and
 * checks that starting discovery adds exactly one discovery line. Finally it checks that playing
 * again leads to a foreground notification.
 */
package com.fendador.afaudiolib.bll.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fendador.afaudiolib.AudioServiceHarness;
import com.fendador.afaudiolib.api.AfApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** L3: start, pause and restart audio, and the discovery and destroy commands reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class AudioCommandsTest extends AudioServiceHarness {

    @Test
    public void eachCommandReachesTheEngine() throws Exception {
        AfApi api = startAudio("two-boxes.json");
        await(AfApi.ChannelsReceivedMsg.class);
        // engineSaid matches only lines after the previous match, so each later check needs a line
        // logged after this one.
        engineSaid("init rate 44100 buffer 512");
        assertTrue(api.isAudioPlaying());

        api.stopAudio();
        engineSaid("paused");
        // The playing flag is polled here rather than asserted at once.
        waitFor("not playing", () -> !api.isAudioPlaying());
        api.startAudio();
        engineSaid("resumed");
        assertTrue(api.isAudioPlaying());

        api.startDiscovery();
        engineSaid("discovery started");
        api.stopDiscovery();
        engineSaid("discovery stopped");
        mService.showNotifications();                                   // the app went to the background
        api.destroyAudioSubsystem();
        engineSaid("destroyed");
        assertFalse(api.isAudioPlaying());

        mService = Robolectric.buildService(AFAudioService.class).create().get();   // started again
        api.inMsgs().send(new AfApi.InitAudioSubsystemMsg());
        // Counting before the call lets the next check require exactly one more line; two would
        // mean the destroyed service also started discovery.
        int before = Collections.frequency(engineLines(), "engine: discovery started");
        api.startDiscovery();
        engineSaid("discovery started");
        // Lets any further queued work run before the count.
        idle();
        assertEquals(before + 1, Collections.frequency(engineLines(), "engine: discovery started"));   // by the new service alone
        api.startAudio();
        waitFor("playing", api::isAudioPlaying);
        mService.showNotifications();
        assertNotNull(shadowOf(mService).getLastForegroundNotification());
    }
}
