/*
 * Drives the audio service through discovery twice: first with an answer holding no box, where it
 * waits for the timeout audio state and expects no channel list, then with two boxes answering and
 * a fresh startDiscovery call, whose ChannelsReceivedMsg must report two hosts and the merged
 * channel list.
 */
package com.fendador.afaudiolib.bll.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fendador.afaudiolib.AudioServiceHarness;
import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.dal.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** L1: the boxes on the Wi-Fi are found and their channels announced. */
@RunWith(RobolectricTestRunner.class)
public class BoxDiscoveryTest extends AudioServiceHarness {

    @Test
    public void noBoxTimesOutThenBoxesFoundLaterAreAnnounced() throws Exception {
        AfApi api = startAudio("no-box.json");

        engineSaid("discovery found no box");
        waitFor("state 1000", () -> last(AfApi.AudioStateMsg.class) != null
                && last(AfApi.AudioStateMsg.class).state == AfApi.AudioStateMsg.STATE_TIMEOUT);
        assertNull(last(AfApi.ChannelsReceivedMsg.class));

        boxes("two-boxes.json");
        api.startDiscovery();
        AfApi.ChannelsReceivedMsg msg = await(AfApi.ChannelsReceivedMsg.class);

        assertEquals(2, msg.hostCount);
        assertEquals(2, msg.apbAudioMode);
        List<String> names = new ArrayList<>();
        // Each entry is the absolute channel number and its name, so the expected list shows the
        // second box's channels numbered from 16.
        for (Channel channel : msg.getApbChannels()) names.add(channel.channel + " " + channel.getNameOrChannel());
        assertEquals("[0 News, 1 Sports, 2 Music, 3 Movies, 16 Lounge, 17 Patio, 18 Kids]", names.toString());
    }
}
