/*
 * Builds a ChannelController over boxes parsed from JSON made by box(), and checks how a channel
 * is mapped to a box. Among the boxes carrying a channel, the one with the fewest users is chosen
 * and its array position is reported through an AtomicInteger. A channel no box carries gives
 * null. It also checks the host count, the absolute channel list and the host for a channel.
 */
package com.fendador.afaudiolib.bll.colleagues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendador.afaudiolib.dal.Apb;
import com.fendador.afaudiolib.dal.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Choosing the box for a channel. */
@RunWith(RobolectricTestRunner.class)
public class ChannelControllerTest {

    /**
     * Each box names channels at indexes 0 and 1, counted from its base, and reports its users
     * under index 0; the other config keys are present so that the entry is not skipped.
     */
    static String box(String ip, int base, int users) {
        return "{\"config\":{\"UTC\":\"x\",\"gateway\":\"127.0.0.1\",\"ipaddress\":\"" + ip
                + "\",\"mac\":\"m\",\"netmask\":\"n\",\"proxyaddress\":\"\",\"proxyport\":0,\"waioMode\":\"stereo\","
                + "\"waioSerialNumber\":\"S\",\"waioBaseChannel\":" + base + ",\"waioDataPort\":1,\"waioControlPort\":2,"
                + "\"waioChannels\":{\"0\":\"A\",\"1\":\"B\"},\"waioUsers\":{\"0\":" + users + "}}}";
    }

    @Before
    public void clearRegistry() {
        // Channel.AllChannels is static and fills as boxes are parsed, so it is emptied before
        // each test to keep other tests' channels out.
        Channel.AllChannels.clear();
    }

    @Test
    public void theBoxWithTheFewestUsersIsChosenForAChannel() {
        Apb[] apbs = Apb.getApbsFromJson("[" + box("127.0.0.2", 0, 5) + "," + box("127.0.0.3", 0, 2)
                + "," + box("127.0.0.4", 16, 9) + "]");
        ChannelController controller = new ChannelController(apbs);
        AtomicInteger index = new AtomicInteger(-1);

        // Channel 1 is on both base-0 boxes, with 5 and 2 users; the one with 2 wins and its array
        // index 1 is stored.
        assertEquals("127.0.0.3", controller.findBestApbForChannel(1, index).ipaddress);
        assertEquals(1, index.get());
        assertEquals("127.0.0.4", controller.findBestApbForChannel(17, index).ipaddress);
        assertEquals(2, index.get());
        index.set(-1);
        assertEquals("127.0.0.4", controller.apbForChannel(17, index).ipaddress);   // after a box with the same range
        assertEquals(2, index.get());
        assertNull(controller.findBestApbForChannel(5, index));
    }

    @Test
    public void channelsAreMappedToTheirHosts() {
        ChannelController controller = new ChannelController(
                Apb.getApbsFromJson("[" + box("127.0.0.2", 0, 0) + "," + box("127.0.0.3", 16, 0) + "]"));

        assertEquals(2, controller.getHostCount());
        assertEquals(Arrays.asList(0, 1, 16, 17), controller.getChannelList());
        assertEquals("127.0.0.3", controller.hostForChannel(17));
        assertTrue(controller.hasChannel(16));
        assertFalse(controller.hasChannel(2));
        assertEquals(4, controller.getApbChannels().length);

        controller.loadFromApbs();                           // loading again gives the same
        assertEquals(Arrays.asList(0, 1, 16, 17), controller.getChannelList());
        assertEquals(4, controller.getApbChannels().length);
    }
}
