/*
 * Turns a JSON array of device descriptions into Apb objects, each holding network settings, WAIO
 * ports, a summed user count and a sorted array of Channel objects taken from Channel's shared
 * registry. getApbsFromJson reads each entry's "config" object, picks 16 or 32 channel slots from
 * the mode, and records absent channel indices in the static per-IP missingChannels map, which
 * containsChannel later reads. It then builds the channels and calls Channel.ValidateChannels to
 * prune and sort the registry. Client flags are static and shared by every instance, and
 * setClientFlags never lowers them.
 */
package com.fendador.afaudiolib.dal;

import com.fendador.afaudiolib.bll.helpers.LG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordering and equality both use waioBaseChannel alone, so two devices with the same base channel
 * compare and test equal even when their IP addresses differ.
 */
public class Apb
    implements Comparable<Apb>, Comparator<Apb> {

        /**
         * Of these three, findAudioMode yields only MONO or STEREO.
         */
        public static final int WAIOMODE_NOMODE = 0;
        public static final int WAIOMODE_MONO = 1;
        public static final int WAIOMODE_STEREO = 2;
        public static final String WAIO_MODE_MONO = "mono";
        public static final String WAIO_MODE_STEREO = "stereo";

        /**
         * Compared after trimming with a case-sensitive equals against the "useragent" value.
         */
        public static final String EXPRESS_USER_AGENT = "AFl"; // what is in the JSON to determine if this is an Express APB
        public static final String TAG = "Apb";
        /* These map the current "buffer size" value to an
         * "ace" aggressiveness setting.
         */
        public static final int BUFFER_SIZE_MUSIC = 175;
        /**
         * A current buffer of 175 or 150 counts as music in getAceBufferSetting and gets
         * BUFFER_SIZE_MUSIC_BOOST added to the ACE size.
         */
        public static final int BUFFER_SIZE_MUSIC_OLD = 150;
        public static final int BUFFER_SIZE_MUSIC_BOOST = 100;//value added when ACE is used to NOT go too low 
        public static final int BUFFER_SIZE_TV = 75;

        public static final boolean ACE_ENABLED = true;

        // buffer sizes indexed by the ace setting
        public static final int ACE_BUFFER_SIZES[] = {75, 125, 165, 265, 365};



        public static final int FLAG_NONE = 0;
        /**
         * Unset is -1, so the first real flags value (0 or more) always passes setClientFlags'
         * greater-or-equal test.
         */
        public static final int FLAG_UNSET = FLAG_NONE - 1;
        /**
         * Single-bit masks tested by hasClientFlag; a server value of 3 sets both.
         */
        public final static int FLAG_HAS_ADS = 1; // Bit pattern = 0000 0001 (binary) = 0x01 (hex)
        public final static int FLAG_HAS_CUSTOMIZATIONS = 2; // Bit pattern = 0000 0010 (binary) = 0x02 (hex)
        // the flags sent by the server with device desciptions
        protected static int clientFlags = FLAG_UNSET;


        // missing channel indices per APB ip address,
        // used to hide channels for 'stadium mode'
        protected static HashMap<String, ArrayList<Integer>> missingChannels = new HashMap<>();


        public boolean isExpressDevice;
        public String UTC;
        public String name;
        public int dhcp;
        public String gateway;
        public String ipaddress;
        public String mac;
        public String netmask;
        public String proxyaddress;
        public int proxyport;
        public int waioBaseChannel;
        public int waioDataPort;
        public int waioControlPort;
        public String waioMode;
        public String waioSerialNumber;
        public Channel[] waioChannels;
        public int apbIndex = 0; // order of APbs when sorted
        public int audioMode = WAIOMODE_STEREO;
        /**
         * Raw value from the "ace" key; getAceSetting masks it before it is used as an index into
         * ACE_BUFFER_SIZES.
         */
        public int aceSetting = -1; // -1 means unused, values 0-4 are actual aggressive ace settings
        public int totalUsersConnected = 0;

        public void setChannels(Channel[] channels) {
            waioChannels = channels;
        }

        /**
         * Maps the caller's current buffer to an ACE size. Example: ace 2 and curVal 175 gives 165
         * + 100 = 265. Example: ace 3 and curVal 75 gives 265. Because getAceSetting turns -1 into
         * 0, an unset ace still selects index 0: 75 for ordinary values, or 175 for music. Masked
         * values 5 to 15 are out of range and keep curVal, which the floor then raises to at least
         * 75.
         */
        public int getAceBufferSetting(int curVal) {
            int newVal = curVal;
            int aceSetting = getAceSetting();
            if (aceSetting >= 0 && aceSetting < ACE_BUFFER_SIZES.length) {
                newVal = ACE_BUFFER_SIZES[aceSetting];
                if (BUFFER_SIZE_MUSIC == curVal || BUFFER_SIZE_MUSIC_OLD == curVal) { // add some amount so we dont go TOO low for music
                    newVal = newVal + BUFFER_SIZE_MUSIC_BOOST;
                }
            }
            int minGivenApbBuffer = ACE_BUFFER_SIZES[0];// get the smallest buffer that we can support

            // the buffer must not go below the min, even with ACE
            if (newVal < minGivenApbBuffer) {
                newVal = minGivenApbBuffer;
            }
            return newVal;
        }

        public int getAceSetting() {
            // Zero or negative reads as 0. Otherwise only the low four bits are kept, so 0x13
            // gives 3 and 7 stays 7.
            return aceSetting > 0 ? (0xf & aceSetting) : 0;
        }

        public boolean isExpressDevice() {
            return isExpressDevice;
        }


        /**
         * Depends on waioChannels being sorted by channel number, which getApbsFromJson does
         * before setChannels, so the first and last entries bound the range. The per-IP missing
         * list then removes any stored index equal to chan; those indices are the 0 to limit-1
         * slot numbers recorded during parsing.
         */
        public boolean containsChannel(int chan) {
            boolean res = false;
            if (null == waioChannels || waioChannels.length <= 0) {
                return res;
            }
            int min = waioChannels[0].channel;
            int max = waioChannels[waioChannels.length - 1].channel;
            res = chan >= min && chan <= max;

            ArrayList<Integer> missingChans = missingChannels.get(ipaddress);
            if (null != missingChans && !missingChans.isEmpty()) {
                res = res && !missingChans.contains(chan);
            }
            return res;
        }

        public int getAudioMode() {
            return audioMode;
        }

        /**
         * channels may be null here; getApbsFromJson passes null and calls setChannels later.
         * clientFlags goes to the static setClientFlags rather than an instance field, so
         * constructing any Apb can raise the flags for all of them.
         */
        public Apb(String UTC, String gateway, String ipaddress, String mac, String netmask,
                   String proxyaddress, String waioSerialNumber, String waioMode, int proxyport, int waioBaseChannel, int waioDataPort, int waioControlPort, int ace, int clientFlags, boolean dhcp, Channel[] channels, boolean isExpress) {
            this.UTC = UTC;
            this.gateway = gateway;
            this.ipaddress = ipaddress;
            this.mac = mac;
            this.netmask = netmask;
            this.proxyaddress = proxyaddress;
            this.waioSerialNumber = waioSerialNumber;
            this.waioMode = waioMode;
            audioMode = findAudioMode(this.waioMode);
            this.proxyport = proxyport;
            this.waioBaseChannel = waioBaseChannel;
            this.waioDataPort = waioDataPort;
            this.waioControlPort = waioControlPort;
            this.aceSetting = ace;
            this.dhcp = dhcp ? 1 : 0;
            this.waioChannels = channels;
            this.isExpressDevice = isExpress;
            Apb.setClientFlags(clientFlags);
        }


        /**
         * Accepts only a value at least as large as the current one. For example, 2 followed by 1
         * keeps 2. A -1 from an entry with no "clientFlags" key is ignored once a real value is
         * stored.
         */
        public static void setClientFlags(int flags) {
            if (flags >= clientFlags) {
                clientFlags = flags;
                LG.Info(TAG, "SETTING CLIENT FLAGS TO: %d", clientFlags);
            }
        }

        /**
         * While the flags are unset this returns true; after that it follows the FLAG_HAS_ADS bit.
         */
        public static boolean hasAds() {

            if (FLAG_UNSET != clientFlags) {
                return hasClientFlag(FLAG_HAS_ADS);
            }
            return true; // default to ads until we know
        }

        /**
         * With a value of 1 (ads only) this returns false, and with 2 or 3 it returns true.
         */
        public static boolean hasCustomizations() {
            // default to TRUE if the flags are not set yet
            if (FLAG_UNSET == clientFlags) {
                return true;
            }

            return hasClientFlag(FLAG_HAS_CUSTOMIZATIONS);
        }

        /**
         * Requires a positive flags value, so FLAG_NONE (0) and unset (-1) both report every flag
         * as absent.
         */
        public static boolean hasClientFlag(int flag) {
            return (clientFlags > 0 && flag == (clientFlags & flag));
        }

        /**
         * Returns null rather than an empty array when the JSON is invalid or no entry parses.
         * ValidateChannels still runs in every case. Null entries and entries without "config" are
         * skipped. A JSONException on any required field drops only that entry. Side effects are
         * updates to missingChannels for each parsed IP and growth of Channel.AllChannels.
         */
        public static Apb[] getApbsFromJson(String JSONstring) {
            Apb[] apbs = null;
            String apbUTC, apbGateway, apbIpaddress, apbMac, apbNetmask, apbProxyAddress, apbWaioMode, apbWaioSerialNumber;
            int apbProxyPort, apbWaioBaseChannel, apbWaioDataPort, apbWaioControlPort, waioClientFlags, aceSetting;
            boolean apbDhcp;
            boolean isExpress = false;
            List<Apb> apbList = new ArrayList<>();

            JSONArray apbArray = getValidJsonArray(JSONstring);

            if (null != apbArray && apbArray.length() > 0) {
                for (int index = 0; index < apbArray.length(); index++) {
                    // Reset the per-apb values before starting
                    apbUTC = apbGateway = apbIpaddress = apbMac = apbNetmask = apbProxyAddress = apbWaioMode = apbWaioSerialNumber = null;
                    // Each int is reset to -1, which the constructor and setClientFlags read as
                    // unset.
                    apbProxyPort = apbWaioBaseChannel = apbWaioDataPort = apbWaioControlPort = waioClientFlags = aceSetting = -1;
                    apbDhcp = false;
                    isExpress = false;

                    try {
                        if (apbArray.isNull(index)) {
                            continue;
                        }

                        JSONObject obj = apbArray.getJSONObject(index);
                        JSONObject configObj = (null != obj && obj.has("config")) ? obj.getJSONObject("config") : null;

                        if (null == configObj) {
                            continue;
                        }

                        // getString and getInt throw when a key is missing, so any absent required
                        // field sends control to the catch below and skips this device.
                        apbUTC = configObj.getString("UTC");
                        apbGateway = configObj.getString("gateway");
                        apbIpaddress = configObj.getString("ipaddress");
                        apbMac = configObj.getString("mac");
                        apbNetmask = configObj.getString("netmask");
                        apbProxyAddress = configObj.getString("proxyaddress");

                        apbWaioMode = configObj.getString("waioMode");
                        apbWaioSerialNumber = configObj.getString("waioSerialNumber");

                        // for express devices, we get this data value
                        if (configObj.has("useragent")) {
                            // Any other user agent, or no key at all, leaves isExpress false for
                            // this entry.
                            if (configObj.getString("useragent").trim().equals(Apb.EXPRESS_USER_AGENT)) {// If we get this, then we're an Express APB
                                isExpress = true;
                            }
                        }

                        // The "dhcp" key is optional; only the value 1 sets it, and 0, 2 or an
                        // absent key all give false.
                        apbDhcp = configObj.has("dhcp") && 1 == configObj.getInt("dhcp");
                        apbProxyPort = configObj.getInt("proxyport");
                        apbWaioBaseChannel = configObj.getInt("waioBaseChannel");
                        apbWaioDataPort = configObj.getInt("waioDataPort");
                        apbWaioControlPort = configObj.getInt("waioControlPort");
                        // client flags and ace may be missing, so check first before getting the value
                        waioClientFlags = configObj.has("clientFlags") ? configObj.getInt("clientFlags") : -1;// -1 means unset
                        aceSetting = configObj.has("ace") ? configObj.getInt("ace") : -1;// -1 means unused 0-4 a now valid aggressive values

                        // the waio mode tells how many channels there are
                        int limit = 16; // stereo mode

                        LG.Verbose(TAG, "  waioMode is %s", apbWaioMode);
                        // This is an exact, case-sensitive match; every other mode string keeps 16
                        // slots. apbWaioMode cannot be null here, because getString would have
                        // thrown.
                        if (apbWaioMode.equals(WAIO_MODE_MONO)) {
                            LG.Verbose(TAG, "  waioMode is mono");
                            limit = 32; // mono mode
                        }

                        LG.Verbose(TAG, "  numChannels = %d", limit);
                        int totalUsersConnected = 0;

                        // Only keys "0" to limit-1 are summed, so extra keys are ignored. For
                        // example, {"0":3,"5":2} gives 5. A non-integer value throws and drops the
                        // device.
                        if (configObj.has("waioUsers")) {// add up the users of all channels
                            JSONObject usersBychannelObj = configObj.getJSONObject("waioUsers");

                            for (int ch = 0; ch < limit; ch++) {
                                String key = String.valueOf(ch);

                                if (usersBychannelObj.has(key)) {
                                    LG.Verbose(TAG, "  adding %d users from %d channel", usersBychannelObj.getInt(key), ch);
                                    totalUsersConnected += usersBychannelObj.getInt(key);
                                }
                            }
                        }

                        JSONObject chobj = (configObj.has("waioChannels")) ? configObj.getJSONObject("waioChannels") : null;

                        // Maps slot index to channel name. A slot without an entry here is one the
                        // config left out.
                        HashMap<Integer, String> channelNameDict = new HashMap<Integer, String>(limit);
                        // This answer alone tells which channels are missing.
                        missingChannels.remove(apbIpaddress);
                        // Without "waioChannels", every slot gets an empty name, so no index is
                        // recorded as missing.
                        if (null == chobj) {// ok, so there are no custom names, so make our own.
                            for (int i = 0; i < limit; i++) {
                                channelNameDict.put(i, "");
                            }
                        } else {
                            // Slots are looked up by their decimal string key: "0", "1", and so
                            // on.
                            for (int i = 0; i < limit; i++) {
                                String chKey = String.valueOf(i);
                                if (!chobj.has(chKey)) {
                                    chKey = null;
                                }

                                // Missing indices go into the static per-IP map, whose entry was
                                // cleared above for this answer.
                                if (null == chKey) {// if channels are missing from a config
                                    // The list starts empty on each answer because the entry was
                                    // removed before this loop, so indices from earlier answers do
                                    // not carry over.
                                    ArrayList<Integer> missingChans = missingChannels.get(apbIpaddress);
                                    if (null == missingChans) {// there are no missing channels for this apb stored yet
                                        missingChans = new ArrayList<Integer>();
                                    }
                                    missingChans.add(i);
                                    missingChannels.put(apbIpaddress, missingChans);
                                    continue;
                                }

                                String channelName = null;
                                try {
                                    // If the read fails, the name stays null and becomes "" below,
                                    // so the slot is still treated as present.
                                    channelName = chobj.getString(chKey);
                                } catch (JSONException e) {
                                    LG.Error(TAG, "Failed to get channel name:", e);
                                }

                                if (channelName != null && !channelName.isEmpty()) {
                                    channelName = channelName.trim();
                                } else {
                                    channelName = "";
                                }

                                if (!channelNameDict.containsKey(i)) {
                                    channelNameDict.put(i, channelName);
                                }
                            }
                        }

                        LG.Verbose(TAG, "Creating apb for ip addr: %s", apbIpaddress);
                        // clientFlags from this entry reaches the static flags through the
                        // constructor; totalUsersConnected is set afterwards because the
                        // constructor does not take it.
                        Apb newApb = new Apb(apbUTC, apbGateway, apbIpaddress, apbMac, apbNetmask,
                                apbProxyAddress, apbWaioSerialNumber, apbWaioMode, apbProxyPort, apbWaioBaseChannel,
                                apbWaioDataPort, apbWaioControlPort, aceSetting, waioClientFlags, apbDhcp,
                                null, isExpress);// channels are set below
                        newApb.totalUsersConnected = totalUsersConnected;
                        LG.Verbose(TAG, "  totalUsersConnected: %d", newApb.totalUsersConnected);

                        //Create a channel for every key we have in our dictionary
                        // Stays empty when no channel is named, e.g. waioChannels without index keys.
                        Channel[] chnls = new Channel[0];
                        // When the dictionary has entries, each slot is either named or listed as
                        // missing, so every array position gets a Channel.
                        if (!channelNameDict.isEmpty()) {
                            chnls = new Channel[limit];
                            for (int i = 0; i < limit; i++) {
                                String channelName = "";
                                if (channelNameDict.get(i) != null) {
                                    channelName = channelNameDict.get(i);
                                }
                                if (channelNameDict.get(i) != null) {
                                    // Looks up the registry for the same base channel and slot
                                    // index. If found, it reuses that Channel and adds this device
                                    // by IP, so devices sharing a base channel share Channel
                                    // objects and the first name seen is kept. Otherwise it
                                    // creates a channel numbered base + i.
                                    chnls[i] = Channel.GetChannelFor(apbWaioBaseChannel, i,
                                            channelName, false, newApb);
                                } else {
                                    ArrayList<Integer> missingChans = missingChannels.get(apbIpaddress);
                                    if (null != missingChans && missingChans.contains(i)) {

                                        // If a non-missing channel with this base and index
                                        // already exists, it is returned without adding this
                                        // device. Otherwise a new channel with base -1 and a null
                                        // name joins the registry; ValidateChannels later removes
                                        // it from the registry, but it stays in this array.
                                        chnls[i] = Channel.GetChannelFor(apbWaioBaseChannel, i,
                                                channelName, true, newApb);// 'getChannel' for missing channels will create a channel b/c they are not present in allChannels list

                                    }
                                }
                            }
                        }

                        // express devices always have at least one channel
                        if (isExpress) {
                            // The fallback is slot 1 on base 0, giving absolute channel 1.
                            if (null == chnls || chnls.length == 0) {
                                chnls = new Channel[1];
                                chnls[0] = Channel.GetChannelFor(0, 1, "", false, newApb);
                            }
                            Channel cnl = chnls[0];
                            // A null name, for example from a missing channel in slot 0, becomes
                            // "" so callers can read the name without a null check.
                            if (null == cnl.name || cnl.name.isEmpty()) {
                                cnl.name = "";
                            }
                        }

                        // Arrays.asList is fixed-size, so its contents are copied before sorting.
                        // Channel.compareTo orders by channel number ascending, which is the order
                        // containsChannel relies on for its min and max.
                        List<Channel> chList = new ArrayList<Channel>(Arrays.asList(chnls));
                        Collections.sort(chList);
                        chnls = new Channel[chList.size()];
                        chnls = chList.toArray(chnls);
                        newApb.setChannels(chnls);
                        apbList.add(newApb);

                    } catch (JSONException ex) {
                        LG.Warn(TAG, "FAILED TO PARSE APB: %s", ex.getMessage());
                    }
                }
            }

            // Without this branch apbs stays null, and callers must handle that.
            if (!apbList.isEmpty()) {
                apbs = new Apb[apbList.size()];
                apbs = apbList.toArray(apbs);
                LG.Debug(TAG, "PARSED APB JSON SUCCESS: TOTAL: %d", apbs.length);
            }

            // Works on the whole registry after every parse. It drops missing channels and any
            // base-0 channels shared by fewer devices than the most-shared base-0 channel, then
            // sorts the registry by absolute number.
            Channel.ValidateChannels();
            Channel.printAllChannels();
            return apbs;
        }

        /**
         * Returns null on malformed input; getApbsFromJson treats that the same as an empty array.
         */
        protected static JSONArray getValidJsonArray(String jsstr) {

            JSONArray apbArray = null;

            try {
                apbArray = new JSONArray(jsstr);
            } catch (JSONException e) {
                LG.Warn(TAG, "FAILED TO GET JSON ARRAY:", e);
            }

            return apbArray;
        }

        /**
         * Returns the first device whose address equals ip exactly, or null when ip or the array
         * is null or empty, or when nothing matches.
         */
        public static Apb findApbByIp(String ip, Apb[] apbs) {
            Apb ret = null;

            if (null != ip && null != apbs && apbs.length > 0) {
                for (Apb apb : apbs) {
                    if (null != apb.ipaddress && apb.ipaddress.equals(ip)) {
                        ret = apb;
                        break;
                    }
                }
            }

            return ret;
        }

        /**
         * Case-insensitive "mono" gives WAIOMODE_MONO; null or any other value gives
         * WAIOMODE_STEREO.
         */
        public static int findAudioMode(String jsAmode) {
            int amode = WAIOMODE_STEREO;

            if (null != jsAmode) {
                if (jsAmode.equalsIgnoreCase(WAIO_MODE_MONO)) {
                    amode = WAIOMODE_MONO;
                }
            }

            return amode;
        }

        @Override
        public int compareTo(Apb another) {
            // A null argument sorts this instance first.
            if (null == another) {
                return -1;
            }

            return compare(this, another);

        }

        @Override
        public int compare(Apb lhs, Apb rhs) {
            // If either side is null the result is -1, whichever side it is.
            if (null == lhs || null == rhs) {
                return -1;
            }

            // Example: base 0 against base 16 gives -1, and 16 against 16 gives 0.
            return (lhs.waioBaseChannel == rhs.waioBaseChannel ? 0 : lhs.waioBaseChannel < rhs.waioBaseChannel ? -1 : 1);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof Apb)) {
                return false;
            } else {
                Apb a = (Apb) o;
                // Only the base channel is compared, matching compare, so other fields play no
                // part.
                return a.waioBaseChannel == waioBaseChannel;
            }
        }

        @Override
        public String toString() {
            // Lists the configuration fields plus apbIndex and audioMode.
            return "Apb{" +
                    "UTC='" + UTC + '\'' +
                    ", dhcp=" + dhcp +
                    ", gateway='" + gateway + '\'' +
                    ", ipaddress='" + ipaddress + '\'' +
                    ", mac='" + mac + '\'' +
                    ", name='" + name + '\'' +
                    ", netmask='" + netmask + '\'' +
                    ", proxyaddress='" + proxyaddress + '\'' +
                    ", proxyport=" + proxyport +
                    ", waioBaseChannel=" + waioBaseChannel +
                    ", waioDataPort=" + waioDataPort +
                    ", waioControlPort=" + waioControlPort +
                    ", waioMode='" + waioMode + '\'' +
                    ", waioSerialNumber='" + waioSerialNumber + '\'' +
                    ", waioChannels=" + Arrays.toString(waioChannels) +
                    ", apbIndex=" + apbIndex +
                    ", audioMode=" + audioMode +
                    '}';
        }
    }
