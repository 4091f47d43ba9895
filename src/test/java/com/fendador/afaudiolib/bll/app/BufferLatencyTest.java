package com.fendador.afaudiolib.bll.app;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.fendador.afaudiolib.AudioServiceHarness;
import com.fendador.afaudiolib.api.AfApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L5: the buffer latency preference reaches the engine through the box's ACE setting. */
@RunWith(RobolectricTestRunner.class)
public class BufferLatencyTest extends AudioServiceHarness {

    @Test
    public void latencyIsMappedByTheConnectedBoxAce() throws Exception {
        startAudio("two-boxes.json");
        await(AfApi.ChannelsReceivedMsg.class);
        engineSaid("buffer 165 ms");                     // the default 75 ms on a box with ace 2

        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("bufferLatency", "175").commit();

        engineSaid("buffer 265 ms");
        assertEquals("bufferLatency", await(AfApi.AudioPreferenceChangeMsg.class).key);
    }
}
