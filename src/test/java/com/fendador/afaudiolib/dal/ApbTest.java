/*
 * Parses box discovery answers, built by box() or read from files under stubs/boxes, with
 * Apb.getApbsFromJson, and checks the parsing rules. These cover absolute channel numbers counted
 * from each box's base channel, skipping entries that lack config or required keys, and keeping
 * only the base channels every box carries when boxes share a base. It also checks the client
 * flags, express-box detection and the buffer latency mapped by the ACE setting.
 * Channel.AllChannels, Apb.missingChannels and Apb.clientFlags are static and carry over between
 * parses, so each test resets them first.
 */
package com.fendador.afaudiolib.dal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The rules of reading the boxes' discovery answers. */
@RunWith(RobolectricTestRunner.class)
public class ApbTest {

    /** A box's answer; channels given as "index":"name" pairs, users as "index":count pairs. */
    static String box(String ip, String mode, int base, String channels, String users) {
        // The network and port values are fixed, and the serial number is S followed by the base
        // channel, so boxes with the same base share a serial.
        return "{\"config\":{\"UTC\":\"2026-12-16T10:00:00Z\",\"gateway\":\"127.0.0.1\",\"ipaddress\":\"" + ip
                + "\",\"mac\":\"02:00:00:00:00:01\",\"netmask\":\"255.0.0.0\",\"proxyaddress\":\"\",\"proxyport\":0,"
                + "\"waioMode\":\"" + mode + "\",\"waioSerialNumber\":\"S" + base + "\",\"waioBaseChannel\":" + base
                + ",\"waioDataPort\":5004,\"waioControlPort\":5005,\"waioChannels\":{" + channels + "},\"waioUsers\":{" + users + "}}}";
    }

    static String boxesFile(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/boxes", name)), "UTF-8");
    }

    /** The absolute numbers of the box's channels that are not missing. */
    static int[] channelNumbers(Apb apb) {
        List<Integer> numbers = new ArrayList<>();
        // Entries marked isMissing are left out, so the result lists only the channels the box
        // named.
        for (Channel channel : apb.waioChannels) {
            if (!channel.isMissing) numbers.add(channel.channel);
        }
        return numbers.stream().mapToInt(Integer::intValue).toArray();
    }

    @Before
    public void clearRegistry() {
        Channel.AllChannels.clear();
        Apb.missingChannels.clear();
        // FLAG_UNSET is the state before any flags are set, and hasAds and hasCustomizations both
        // read it as true.
        Apb.clientFlags = Apb.FLAG_UNSET;
    }

    @Test
    public void twoStereoBoxesAndAMonoBoxGiveTheirChannelsFromTheirBaseChannels() throws Exception {
        // The first box names channels 0, 1 and 3 (one name padded with spaces) and reports 3
        // users on index 0; the mono box names only its first and thirty-second channels.
        String json = "[" + box("127.0.0.2", "stereo", 0, "\"0\":\" News \",\"1\":\"Sports\",\"3\":\"Movies\"", "\"0\":3")
                + "," + box("127.0.0.3", "stereo", 16, "\"0\":\"Lounge\",\"1\":\"Patio\"", "")
                + "," + box("127.0.0.4", "mono", 32, "\"0\":\"TV 1\",\"31\":\"TV 32\"", "") + "]";

        Apb[] apbs = Apb.getApbsFromJson(json);

        assertEquals(3, apbs.length);
        assertArrayEquals(new int[]{0, 1, 3}, channelNumbers(apbs[0]));   // channel 2 is not in waioChannels
        assertEquals("News", apbs[0].waioChannels[0].name);
        assertEquals(3, apbs[0].totalUsersConnected);
        assertArrayEquals(new int[]{16, 17}, channelNumbers(apbs[1]));
        assertEquals(1, apbs[1].waioChannels[1].apbChannel);
        assertEquals(Apb.WAIOMODE_STEREO, apbs[1].getAudioMode());
        assertArrayEquals(new int[]{32, 63}, channelNumbers(apbs[2]));    // mono boxes carry 32 channels
        assertEquals(Apb.WAIOMODE_MONO, apbs[2].getAudioMode());
        // Seven: three from the first box, two from the second and the mono box's two named
        // channels.
        assertEquals(7, Channel.AllChannels.size());
        assertFalse(apbs[0].containsChannel(2));

        // The next answer alone tells which channels are missing
        apbs = Apb.getApbsFromJson("[" + box("127.0.0.2", "stereo", 0, "\"0\":\"News\",\"2\":\"Kids\"", "") + "]");
        // Channel 2, missing from the first parse, is named in this answer and is now carried.
        assertTrue(apbs[0].containsChannel(2));
    }

    @Test
    public void entriesWithoutConfigOrWithoutRequiredKeysAreSkipped() {
        // A status-only entry, a null and a config holding only an ipaddress are each dropped,
        // leaving the one full box.
        String json = "[{\"status\":\"booting\"},null,{\"config\":{\"ipaddress\":\"127.0.0.9\"}},"
                + box("127.0.0.2", "stereo", 0, "\"0\":\"News\",\"1\":\"Sports\"", "") + "]";

        Apb[] apbs = Apb.getApbsFromJson(json);

        assertEquals(1, apbs.length);
        assertEquals("127.0.0.2", apbs[0].ipaddress);

        // A box that names no channel is kept without channels, and the next still parses
        apbs = Apb.getApbsFromJson("[" + box("127.0.0.3", "stereo", 0, "\"name\":\"Bar\"", "") + ","
                + box("127.0.0.2", "stereo", 0, "\"0\":\"News\",\"1\":\"Sports\"", "") + "]");
        assertEquals(2, apbs.length);
        assertEquals(0, apbs[0].waioChannels.length);
        // An empty array and text that is not JSON both give null, not an empty array.
        assertNull(Apb.getApbsFromJson("[]"));
        assertNull(Apb.getApbsFromJson("not json"));
    }

    @Test
    public void stadiumModeKeepsOnlyTheBaseChannelsThatEveryBoxCarries() {
        String json = "[" + box("127.0.0.2", "stereo", 0, "\"0\":\"A\",\"1\":\"B\",\"2\":\"C\"", "")
                + "," + box("127.0.0.3", "stereo", 0, "\"0\":\"A\",\"1\":\"B\"", "") + "]";

        Apb.getApbsFromJson(json);

        // Both boxes have base 0 and carry A and B, but only the first carries C, so channel 2 is
        // dropped and channels 0 and 1 each list both boxes.
        assertEquals(2, Channel.AllChannels.size());
        assertEquals(0, Channel.AllChannels.get(0).channel);
        assertEquals(2, Channel.AllChannels.get(0).apbs.size());
        assertEquals(1, Channel.AllChannels.get(1).channel);
        assertNull(Channel.FindChannelForChannelNum(2));

        Apb.getApbsFromJson(json);                           // the same boxes answer again
        assertEquals(2, Channel.AllChannels.get(0).apbs.size());
    }

    @Test
    public void clientFlagsOnlyGrowAndUnsetFlagsMeanEverything() throws Exception {
        assertTrue(Apb.hasAds());
        assertTrue(Apb.hasCustomizations());

        Apb.setClientFlags(Apb.FLAG_HAS_ADS);
        assertTrue(Apb.hasAds());
        assertFalse(Apb.hasCustomizations());

        Apb.getApbsFromJson(boxesFile("two-boxes.json"));   // both boxes: ads and customizations
        // Once the file's boxes have raised both flags, setting FLAG_NONE leaves them on.
        Apb.setClientFlags(Apb.FLAG_NONE);
        assertTrue(Apb.hasAds());
        assertTrue(Apb.hasCustomizations());
    }

    @Test
    public void anExpressBoxIsKnownByItsUserAgent() throws Exception {
        Apb[] apbs = Apb.getApbsFromJson(boxesFile("express-box.json"));

        assertTrue(apbs[0].isExpressDevice());
        assertArrayEquals(new int[]{1}, channelNumbers(apbs[0]));
        String express = boxesFile("express-box.json").trim();
        apbs = Apb.getApbsFromJson(express.substring(0, express.length() - 1) + ","
                + box("127.0.0.2", "stereo", 0, "\"0\":\"A\",\"1\":\"B\"", "") + "]");
        assertFalse(apbs[1].isExpressDevice());             // the next box is a regular one
        assertFalse(Apb.getApbsFromJson(boxesFile("mono-box.json"))[0].isExpressDevice());
    }

    @Test
    public void aceSettingMapsTheBufferLatency() {
        Apb apb = Apb.getApbsFromJson("[" + box("127.0.0.2", "stereo", 0, "\"0\":\"A\",\"1\":\"B\"", "") + "]")[0];

        // With ACE 2, a requested 75 gives 165 and 175 gives 265; 0x13 keeps its low four bits, 3,
        // and then 75 gives 265.
        apb.aceSetting = 2;
        assertEquals(165, apb.getAceBufferSetting(75));
        assertEquals(265, apb.getAceBufferSetting(175));     // music gets a boost
        apb.aceSetting = 0x13;                               // only the low four bits count
        assertEquals(265, apb.getAceBufferSetting(75));
        apb.aceSetting = -1;                                 // unused reads as the smallest buffer
        assertEquals(75, apb.getAceBufferSetting(300));
        apb.aceSetting = 9;                                  // out of the table keeps the value,
        assertEquals(300, apb.getAceBufferSetting(300));
        assertEquals(75, apb.getAceBufferSetting(50));       // but never below the minimum
    }
}
