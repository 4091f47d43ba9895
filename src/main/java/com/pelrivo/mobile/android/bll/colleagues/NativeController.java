package com.pelrivo.mobile.android.bll.colleagues;

import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.pelrivo.mobile.android.bll.colleagues.base.ControllerBase;
import com.pelrivo.mobile.android.bll.helpers.LG;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main controller for launching and stopping audio, and setting config within the native code
 */
public class NativeController extends ControllerBase {

    protected static NativeController mInstance;

    protected static boolean mNativeLibImported = false;

    protected static boolean mShouldAutoStartAudio = false;

    protected static Handler mUiHandler = new Handler();

    protected static final int CHANNEL_CHANGE_DEBOUNCE_MS = 350;


    protected static boolean mNativeDiscoveryFinished = false;

    protected static boolean mNativeDiscoverySuccess = false;

    public static final String TAG = "NativeController";

    protected String  mCurrentHost       = null;

    protected int mCurrentChannel;

    protected AtomicBoolean mShouldSwitchHosts = new AtomicBoolean(false);

    protected static OnDiscoveryFinishedListener mListener;

    public interface OnDiscoveryFinishedListener {
        void onDiscoveryFinished(@Nullable String discoveredApbs);
    }

    /**
     * Return the singleton controller instance
     * @param sampleRate the desired sample rate to set before initializing
     * @param bufferSize the desired buffer size to set before initializing
     * @param listener the object to inform of the native discovery process
     * @return the singleton instance
     */
    public static synchronized NativeController get(int sampleRate, int bufferSize, OnDiscoveryFinishedListener listener) {

        setOnNativeDiscoveryFinishedListener(listener);

        if(mInstance == null) {

            mInstance = new NativeController(sampleRate, bufferSize);

        }

        return mInstance;

    }

    /**
     * Protected constructor for enforcing singleton lazy-load.
     */
    protected NativeController() { }

    /**
     * Protected constructor for enforcing singleton lazy-load.
     * @param sampleRate the desired sample rate to set before initializing
     * @param bufferSize the desired buffer size to set before initializing
     */
    protected NativeController(int sampleRate, int bufferSize) {

        this();

        mSampleRate = sampleRate;

        mBufferSize = bufferSize;

    }

    public static void setOnNativeDiscoveryFinishedListener(OnDiscoveryFinishedListener listener) {
        mListener = listener;
    }

    protected int    mSampleRate = NATIVE_DEFAULT_SAMPLE_RATE;

    protected int    mBufferSize = NATIVE_DEFAULT_BUFFER_SIZE;


    /**
     * Whether or not the native library has been imported and audio loops are initialized
     * @return true if this has been initialized
     */
    public boolean isNativeInitialized() {

        return mNativeLibImported;

    }

    /**
     * The boolean response from nativeInit
     * @return true if the library has been successfully loaded and first pass initialization
     */
    public boolean startNativeAudio() {

        boolean didInit = true;

        try {

            nativeInit(mSampleRate, mBufferSize);

        } catch (UnsatisfiedLinkError e) {

            didInit = false;

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

        }

        //Set the field for isNativeInitialized
        mNativeLibImported = didInit;

        return didInit;

    }

    public boolean startNativeAudio(int sampleRate, int bufferSize) {

        mSampleRate = sampleRate;
        mBufferSize = bufferSize;

        return startNativeAudio();

    }

    public void onDestroy() {

        try {

            nativeDestroy();

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

        }

    }

    /**
     * Pause any active native sound sources
     * @return true if we discovered the native method and ran it without breaking
     */
    public boolean pauseNativeAudio() {

        boolean didPause = true;

        try {

            nativeAudioPause();

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

            didPause = false;

        }

        return didPause;

    }

    /**
     * Resume any old native audio sources (ie upon returning to the app)
     * @return true if we discovered the native method and ran it without breaking
     */
    public boolean resumeNativeAudio() {

        boolean didResume = true;

        try {

            nativeAudioResume();

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

            didResume = false;

        }

        return didResume;

    }

    /**
     * Get the current state of the native audio
     * @return the native state, or -1 if the native method could not be run
     */
    public int getAudioStatus() {

        int status = -1;

        try {

            status = nativeGetState();

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

        }

        return status;

    }

    /**
     * Getthe serial of the currently channel-locked APB
     * @return the serial of the currently channel-locked APB
     */
    public String getConnectedApbSerial() {

        String serial = null;

        try {

            serial = nativeGetSerialNumber();

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

        }


        return serial;

    }

    /**
     * Return the current IP address of the APB we're connected to
     */
    public String getConnectedApbIp() {

        String serial = null;

        try {

            serial = nativeGetHost();

            mCurrentHost = serial;

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

        }

        return serial;

    }

    /**
     * Return whether or not we're currently streaming audio
     * @return true if we're connected to streaming audio
     */
    public boolean hasNativeAudio() {

        boolean hasAudio = false;

        try {

            hasAudio = nativeHasAudio();

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

            //hasAudio stays false

        }

        return hasAudio;

    }

    /**
     * Initialize or reset the underlying buffer size
     * @param columnSize the size of buffer arrays to set internally
     * @return this
     */
    public NativeController setBufferSize(int columnSize) {

        try {

            nativeSetBufferSize(columnSize);

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

        }

        return this;

    }

    /**
     * Return the amount of audio the native library is currently buffering
     * @return the number of samples in playback queued
     */
    public int getBufferSize() {

        int buffered = NATIVE_DEFAULT_BUFFER_SIZE;

        try {

            buffered = nativeBuffered();

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

            //return default buffer

        }

        return buffered;

    }

    private static native void nativeInit(int sampleRate, int columnSize);
    private static native void nativeDestroy();

    /**
     * Set the internal channel
     * @param channel an int, which is the number of the channel
     */
    private static native void nativeSetChannel(int channel);
    private static native boolean nativeSetHost(String host, int channel);

    private static native void nativeAudioPause();
    private static native void nativeAudioResume();
    private static native boolean nativeHasAudio();
    private static native void nativeSetBufferSize(int columnSize);
    private static native int nativeBuffered();
    private static native int nativeGetState();
    private static native int nativeGetAudioMode();
    private static native String nativeGetLocalIp();
    private static native String nativeGetLocalMac();
    private static native String nativeGetSerialNumber();
    private static native String nativeGetHost();
    private static native String nativeGetDiscoveredApbs();
    private static native boolean nativeIsDiscoveryFinished();

    // Applies the queued host/channel change
    private Runnable mChannelChanger = new Runnable() {
        public void run() {

            if (mCurrentHost != null) {

                setChannel(mCurrentHost, mCurrentChannel);

            } else {

                setChannel(mCurrentChannel);

            }
        }
    };

    public synchronized void queueChannelChange(String host, int channel){

        mUiHandler.removeCallbacks(mChannelChanger);

        mCurrentChannel = channel;
        mCurrentHost = host;

        mUiHandler.postDelayed(mChannelChanger, CHANNEL_CHANGE_DEBOUNCE_MS);

    }

    public synchronized void queueChannelChange(int channel){

        mUiHandler.removeCallbacks(mChannelChanger);

        mCurrentChannel = channel;

        mUiHandler.postDelayed(mChannelChanger, CHANNEL_CHANGE_DEBOUNCE_MS);

    }


    /**
     * Get the native audio mode
     * @return 1 if the native layer reports mode 1, otherwise 2
     */
    public int getAudioMode() {

        int audioJitsi = 2;

        try {

            audioJitsi = nativeGetAudioMode();

            audioJitsi = (1 == audioJitsi) ? 1 : 2;

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

        }

        return audioJitsi;

    }

    /**
     * Get the APBs discovered by the native code
     * @return the discovered APBs, or null if none are available
     */
    @Nullable
    public String getDiscoveredApbs() {

        String apbs = null;

        try {

            apbs = nativeGetDiscoveredApbs();


        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

        }

        if(apbs == null || apbs.isEmpty()) {

            apbs = null;

        }

        return apbs;

    }

    /**
     * Get whether or not native code has determined whether or not we can actually use discovery
     * @return true if discovery is ready to report
     */
    public boolean hasDiscoveryFinished() {

        boolean hasFinished = false;

        try {

            hasFinished = nativeIsDiscoveryFinished();

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

        }

        return hasFinished;

    }

    /**
     * Get the ip address of the device from the native code which also happens to run the connection routines
     * @return the string ip address if it's available
     */
    public String getDeviceIpAddress() {

        String ipAddress = null;

        try {

            ipAddress = nativeGetLocalIp();

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

        }

        //If empty, return null
        if(ipAddress != null && ipAddress.isEmpty()) {

            ipAddress = null;

        }

        return ipAddress;

    }

    /**
     * Get the mac address from the native layer, or the WifiController if the native layer has none.
     * @return a string mac address or null (on err)
     */
    @Nullable
    public String getDeviceMacAddress() {

        String macAddress = null;

        try {

            macAddress = nativeGetLocalMac();

            if (null == macAddress || macAddress.isEmpty()) {
                macAddress = WifiController.getWifiMacAddress();
            }

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

        }

        //If empty, return null
        if(macAddress != null && macAddress.isEmpty()) {

            macAddress = null;

        }

        return macAddress;

    }

    /**
     * Set the channel in the native layer and remember it
     * @param channel the number of the channel
     */
    protected void setChannel(int channel) {

        try {

            nativeSetChannel(channel);

            mCurrentChannel = channel;

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

        }

    }

    protected void setChannel(String host, int channel) {
        try {

            nativeSetHost(host, channel);

            mCurrentHost = host;
            mCurrentChannel = channel;

        } catch (UnsatisfiedLinkError e) {

            LG.Error(TAG, "NATIVECONTROLLER:", e); //If we've gotten here something is wrong worth reporting

        }
    }

    public static void setAutoStartAudio(boolean shouldStart) {

        mShouldAutoStartAudio = shouldStart;

    }

    /**
     * Whether or not the audio should start immediately for APBs
     * @return true if the audio should autoplay
     */
    public boolean shouldAutoStartAudio() {

        return mShouldAutoStartAudio;

    }

    static {

        if (Build.VERSION.SDK_INT < 18) {

            System.loadLibrary("stlport_shared");

        }

        System.loadLibrary("native");

    }


    public static void nativeDiscoveryCallback(String apbs) {

        if(apbs != null && !apbs.isEmpty())
            LG.Info(TAG, "CALLBACK FROM NATIVE CODE: %s", apbs);

        mNativeDiscoveryFinished = true;

        if(apbs != null && !apbs.isEmpty()) {

            mNativeDiscoverySuccess = true;

        }

        //If we have a listener, tell them that discovery is finished
        if(null != mListener) {

            mListener.onDiscoveryFinished(apbs);

        }

    }

}
