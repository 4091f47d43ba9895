package com.fendador.afaudiolib.api;

import android.content.Context;
import android.media.AudioManager;

import com.fendador.afaudiolib.dal.Channel;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AfApi: incoming command and outgoing event messaging for the audio subsystem
 */
public class AfApi {

    // Api in messaging object
    private ApiMessenger _incomingApi = null;

    // Api out messaging object
    private ApiMessenger _outgoingApi = null;

    // Current channel
    protected int mCurrentChannel = 0;

    // Flag for paused api
    protected boolean mApiPaused = false;

    // Status flag for audio playing
    protected boolean mIsAudioPlaying = false;

    // Status flag for audio succesfully connected
    protected boolean mIsAudioSourceConnected = false;

    // Any background channel change event
    protected ChannelSelectedMsg mBackgroundChannelMsg;

    // Application context
    protected Context mAppContext = null;

    public AfApi() {
    }

    /**
     * Get Incoming Messenger
     * @return Messenger for incoming api
     */
    public synchronized ApiMessenger inMsgs() {
        // Created lazily under the object lock, so concurrent callers always get the same incoming
        // messenger and never two different ones.
        if (_incomingApi == null) {
            _incomingApi = new ApiMessenger();
        }
        return _incomingApi;
    }

    /**
     * Get Out Messenger
     * @return Messenger for outgoing api
     */
    public synchronized ApiMessenger outMsgs() {
        // Same lazy rule as the incoming messenger: one outgoing messenger per api instance,
        // shared by every sender of events.
        if (_outgoingApi == null) {
            _outgoingApi = new ApiMessenger();
        }
        return _outgoingApi;
    }

    /**
     * Check if api is paused
     * @return True for paused, False for not paused
     */
    public synchronized boolean isApiPaused() {
        return mApiPaused;
    }

    /**
     * Check audio playing, done by the player
     * @return True for playing, false for not playing
     */
    public boolean isAudioPlaying() {
        return mIsAudioPlaying;
    }

    /**
     * Set audio playing state, done by the player
     * @param isPlaying
     */
    public void setIsAudioPlaying(boolean isPlaying) {
        mIsAudioPlaying = isPlaying;
    }

    /**
     * Get current channel
     */
    public int getCurrentChannel () {
        return mCurrentChannel;
    }
    /**
     * Set current channel
     */
    public void setCurrentChannel(int channel) {
        mCurrentChannel = channel;
    }

    /**
     * Is audio source connected
     */
    public boolean isAudioSourceConnected() {
        return mIsAudioSourceConnected;
    }

    /**
     * Set audio source connected
     */
    public void setIsAudioSourceConnected(boolean audioSourceConnected) {
        mIsAudioSourceConnected = audioSourceConnected;
    }

    /**
     * Post any background changes of channel
     */
    public void postAnyBackgroundChannelMsg() {
        // The pending message is sent at most once. The field is cleared whether or not one was
        // sent, so a second call does nothing until a new message is stored.
        if (mBackgroundChannelMsg != null) outMsgs().send(mBackgroundChannelMsg);
        mBackgroundChannelMsg = null;
    }
    /**
     * Set background channel change to send out later
     * @param channelMsg Channel message to be set for resending
     */
    public void setBackgroundChannelMsg(ChannelSelectedMsg channelMsg) {
        // Only the latest background change is kept. Storing a new one replaces any message not
        // yet posted.
        mBackgroundChannelMsg = channelMsg;
    }

    /**
     * Set the Application Context for api messaging classes
     * @param context
     */
    public void setAppContext(Context context) {
        // Stored as given, so the caller decides which Context lives as long as this api. Pass the
        // application context, as the getter's comment expects.
        mAppContext = context;
    }

    /**
     * Api messaging classes and objects, should be able to grab the Application Context
     * @return Application context
     */
    public Context getAppContext() {
        return mAppContext;
    }

    // ---- Commands (incoming) ---------------------------------------------------------

    /**
     * Command to open and initialize audio subsystem
     */
    public void initAudioSubsystem() {
        // Each command posts a new message object on the incoming messenger. Events for listeners
        // go out on the outgoing messenger instead.
        inMsgs().send(new InitAudioSubsystemMsg());
    }

    /**
     * Command to close and destroy audio subsystem
     */
    public void destroyAudioSubsystem() {
        inMsgs().send(new DestroyAudioSubsystemMsg());
    }

    /**
     * Command to start audio discovery
     */
    public void startDiscovery() {
        inMsgs().send(new StartDiscoveryMsg());
    }

    /**
     * Command to stop audio discovery
     */
    public void stopDiscovery() {
        inMsgs().send(new StopDiscoveryMsg());
    }

    /**
     * Command to start audio playback
     */
    public void startAudio() {
        inMsgs().send(new StartAudioMsg());
    }

    /**
     * Command to stop audio playback
     */
    public void stopAudio() {
        inMsgs().send(new StopAudioMsg());
    }

    // ---- Command messages ------------------------------------------------------------

    /**
     * Command message to initialize the audio subsystem
     */
    public static class InitAudioSubsystemMsg {
        public InitAudioSubsystemMsg() {}
    }

    public static class DestroyAudioSubsystemMsg {
        public DestroyAudioSubsystemMsg() {}
    }

    public static class StartDiscoveryMsg {
        public StartDiscoveryMsg() {}
    }

    public static class StopDiscoveryMsg {
        public StopDiscoveryMsg() {}
    }

    public static class StartAudioMsg {
        public StartAudioMsg() {}
    }

    public static class StopAudioMsg {
        public StopAudioMsg() {}
    }

    public static class NextAudioMsg {
        public NextAudioMsg() {}
    }

    public static class PrevAudioMsg {
        public PrevAudioMsg() {}
    }

    public static class SetChannelMsg {
        private int mChannel;
        public SetChannelMsg(int channel){
            mChannel = channel;
        }

        public int channel() {
            return mChannel;
        }
    }

    //-------------------------------------------------------------------------------------


    /**
     * Close audio message
     */
    public static class CloseAudioMsg {
        public CloseAudioMsg() {
        }
    }


    /**
     * Application finish message
     */
    public static class ApplicationFinishMsg {
        public ApplicationFinishMsg() {}
    }

    /**
     * Preferences change event
     */
    public static class AudioPreferenceChangeMsg {
        public final String key;
        public final boolean restartRequired;

        /**
         * restartRequired defaults to false when only the key is given.
         */
        public AudioPreferenceChangeMsg(String key) {
            this.key = key;
            this.restartRequired = false;
        }

        public AudioPreferenceChangeMsg(String key, boolean restartRequired) {
            this.key = key;
            this.restartRequired = restartRequired;
        }
    }

    /**
     * Message for Audio Focus change
     */
    public static class AudioFocusMsg {
        public final int focusChange;
        public final boolean focusLost;
        public final boolean focusGained;

        public AudioFocusMsg(int focusChange) {
            this.focusChange = focusChange;
            // Only AUDIOFOCUS_GAIN sets focusGained. Other gain kinds leave both flags false.
            this.focusGained = AudioManager.AUDIOFOCUS_GAIN == focusChange;
            // Only transient and permanent loss set focusLost. AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
            // leaves both flags false, so check focusChange directly to handle it.
            this.focusLost = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange || AudioManager.AUDIOFOCUS_LOSS == focusChange;
        }
    }

    /**
     * Message for headset events
     */
    public static class HeadsetMsg {
        public final boolean unplugged;
        public final int volume;

        public HeadsetMsg(boolean unplugged, int volume) {
            this.unplugged = unplugged;
            this.volume = volume;
        }
    }

    /**
     * Audio Player state Message
     */
    public static class AudioStateMsg {
        public static final int STATE_DISCOVERING = 0;
        public static final int STATE_PLAYING = 1;
        public static final int STATE_DROPOUT = 2;
        public static final int STATE_TIMEOUT = 1000;
        public static final int STATE_ERROR = 2000;
        public final int state;
        public final String error;

        /**
         * error is null for messages built this way; only the two-argument constructor carries an
         * error text.
         */
        public AudioStateMsg(int state) {
            this.state = state;
            this.error = null;
        }

        public AudioStateMsg(int state, String error) {
            this.state = state;
            this.error = error;
        }
    }

    /**
     * Audio ready message
     */
    public static class AudioReadyMsg {
        public AudioReadyMsg() {}
    }

    /**
     * Volume Change Message event
     */
    public static class VolumeChangeMsg {
        /**
         * 0 to 100 is the documented volume range. The constructor does not clamp, so senders must
         * keep values inside it.
         */
        public static final int VOLUME_MAX = 100;
        public static final int VOLUME_MIN = 0;
        public final int volume;

        public VolumeChangeMsg(int volume) {
            this.volume = volume;
        }
    }

    /**
     * Demo mode change event
     */
    public static class DemoModeMsg {
        public final boolean enabled;

        public DemoModeMsg(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return "DemoModeEvent{" +
                    "enabled=" + enabled +
                    '}';
        }
    }

    /**
     * Channel selected event, with flags telling whether it came from a click,
     * a channel control or the background
     */
    public static class ChannelSelectedMsg {
        public final int channel;
        public final String channelName;
        public final boolean fromClick;
        public final boolean fromChannelControl;
        public final boolean fromBackground;

        /**
         * Without a name, the channel number's decimal text is used, e.g. channel 7 gets the name
         * "7".
         */
        public ChannelSelectedMsg(int channel) {
            this(channel, String.valueOf(channel));
        }

        public ChannelSelectedMsg(int channel, boolean fromClick, boolean fromChannelControl) {
            this(channel, String.valueOf(channel), fromClick, fromChannelControl);
        }

        public ChannelSelectedMsg(int channel, String channelName) {
            this.channel = channel;
            this.channelName = channelName;
            this.fromClick = false;
            this.fromChannelControl = false;
            this.fromBackground = false;
        }

        public ChannelSelectedMsg(int channel, String channelName, boolean fromClick) {
            this.channel = channel;
            this.channelName = channelName;
            this.fromClick = fromClick;
            this.fromChannelControl = false;
            this.fromBackground = false;
        }

        public ChannelSelectedMsg(int channel, boolean fromClick) {
            this(channel, String.valueOf(channel), fromClick);
        }

        /**
         * fromBackground is always false here, even when both source flags are set.
         */
        public ChannelSelectedMsg(int channel, String channelName, boolean fromClick, boolean fromChannelControl) {
            this.channel = channel;
            this.channelName = channelName;
            this.fromClick = fromClick;
            this.fromChannelControl = fromChannelControl;
            this.fromBackground = false;
        }

        /**
         * The boolean comes first to tell this overload apart from (int, boolean). It is the only
         * constructor that sets fromBackground; all others leave it false.
         */
        public ChannelSelectedMsg(boolean fromBackground, int channel) {
            this.fromBackground = fromBackground;
            this.channel = channel;
            this.channelName = String.valueOf(channel);
            this.fromClick = false;
            this.fromChannelControl = false;
        }
    }

    /**
     * Message for Channel Change
     */
    public static class ChannelChangedMsg {
        public final int channel;
        public final String channelName;

        public ChannelChangedMsg(int channel) {
            this(channel, String.valueOf(channel));
        }

        public ChannelChangedMsg(int channel, String channelName) {
            this.channel = channel;
            this.channelName = channelName;
        }
    }

    /**
     * Message for Channels received
     */
    public static class ChannelsReceivedMsg {
        public final int[] channels;
        public final Channel[] apbChannels;
        public final boolean hasChannels;
        public final int apbAudioMode;
        public final int hostCount;

        public ChannelsReceivedMsg(int[] channels, int hostCount, int apbAudioMode) {
            this.channels = channels;
            // Null and empty arrays both count as having no channels. This constructor leaves
            // apbChannels null, so hasApbChannels() is false for the message.
            this.hasChannels = channels != null && channels.length > 0;
            this.hostCount = hostCount;
            this.apbAudioMode = apbAudioMode;
            this.apbChannels = null;
        }

        public ChannelsReceivedMsg(Channel[] channels, int hostCount, int apbAudioMode) {
            this.apbChannels = channels;
            this.channels = null;
            // This constructor fills apbChannels and leaves the int channels null. Only one of the
            // two arrays is ever set per message.
            this.hasChannels = channels != null && channels.length > 0;
            this.hostCount = hostCount;
            this.apbAudioMode = apbAudioMode;
        }

        /**
         * Returns a new list on every call, so changes to it do not touch the message. It is empty
         * when there are no Channel objects.
         */
        public List<Channel> getApbChannels() {
            List<Channel> channelList = new ArrayList<>();
            if (hasApbChannels()) {
                for (Channel channel : apbChannels) {
                    channelList.add(channel);
                }
            }
            return channelList;
        }

        public boolean hasApbChannels() {
            return apbChannels != null && apbChannels.length > 0;
        }

        public List<Integer> getChannels() {
            List<Integer> channelList = new ArrayList<>();
            if (hasChannels) {
                // Ints.asList returns a fixed-size list view backed by the channels array, so
                // sorting it also reorders the array held in this message. For example {3, 1, 2}
                // becomes {1, 2, 3} in both. Callers cannot add to or remove from the returned
                // list.
                channelList = Ints.asList(channels);
                Collections.sort(channelList);
            }
            // With no channels this is a new empty modifiable list, unlike the fixed-size view
            // returned when channels exist.
            return channelList;
        }
    }

    /**
     * Wifi status message
     */
    public static class WifiStatusMsg {
        public final boolean connected;
        public final boolean enabled;

        public WifiStatusMsg(boolean connected, boolean enabled) {
            this.connected = connected;
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return "WifiStatusEvent{" +
                    "connected=" + connected +
                    ", enabled=" + enabled +
                    '}';
        }
    }

    /**
     * No Internet Detected message
     */
    public static class NoInternetDetectedMsg {
        final String lastFailedUrl;

        public NoInternetDetectedMsg(String lastFailedUrl) {
            this.lastFailedUrl = lastFailedUrl;
        }

        @Override
        public String toString() {
            return "NoInternetDetectedEvent{" +
                    "lastFailedUrl='" + lastFailedUrl + '\'' +
                    '}';
        }
    }
}
