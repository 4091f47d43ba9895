/*
 * Wraps a native audio library, loaded in the static block, behind Java methods that forward to
 * static native functions. Most wrappers catch UnsatisfiedLinkError, log it, and return a fallback
 * such as false, -1, null, the default buffer size or stereo. get() keeps one shared instance, and
 * isNativeInitialized reports the outcome of the latest startNativeAudio call. Channel changes are
 * debounced: each queueChannelChange stores its target and reposts one Runnable on a shared
 * Handler, so only the last request within 350 ms reaches native code. nativeDiscoveryCallback
 * sets static discovery flags and hands its text to the current listener.
 */
package com.fendador.afaudiolib.bll.colleagues;

import android.os.Build;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.bll.helpers.LG;

import java.util.concurrent.atomic.AtomicBoolean;

public class NativeController extends ControllerBase {

    public static final String TAG = NativeController.class.getSimpleName();
    /**
     * Debounce delay in milliseconds. A new queued channel change within this window replaces the
     * pending one.
     */
    protected static final int CHANNEL_CHANGE_DEBOUNCE_MS = 350;

    public interface OnDiscoveryFinishedListener {
        void onDiscoveryFinished(@Nullable String json);
    }

    /**
     * Static state shared by every instance; the native functions are static too, so they act on
     * one native state whichever instance calls them.
     */
    protected static NativeController mInstance;
    /**
     * Holds the result of the latest startNativeAudio call. A later failed call sets it back to
     * false.
     */
    protected static boolean mNativeLibImported;
    /**
     * Set to true only when a callback carries non-empty text. Nothing in this class resets it.
     */
    protected static boolean mNativeDiscoverySuccess;
    protected static boolean mNativeDiscoveryFinished;
    protected static OnDiscoveryFinishedListener mListener;
    protected static boolean mShouldAutoStartAudio;
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that initializes
     * this class; that thread must have one. mChannelChanger runs on it.
     */
    protected static Handler mUiHandler = new Handler();

    /**
     * While null, debounced changes go through setChannel(int). Once any path stores a host, later
     * changes are sent with that host.
     */
    protected String mCurrentHost = null;
    protected int mCurrentChannel;
    protected AtomicBoolean mShouldSwitchHosts = new AtomicBoolean(false);
    /**
     * Reads the fields when it runs, not when it is queued, so it always sends the values of the
     * last queue call.
     */
    private Runnable mChannelChanger = new Runnable() {
        @Override
        public void run() {
            if(null != mCurrentHost) {
                NativeController.this.setChannel(mCurrentHost, mCurrentChannel);
            } else {
                NativeController.this.setChannel(mCurrentChannel);
            }
        }
    };

    /**
     * Start from the ControllerBase defaults; the two-argument constructor or
     * startNativeAudio(int, int) replaces them.
     */
    protected int mSampleRate = NATIVE_DEFAULT_SAMPLE_RATE;
    protected int mBufferSize = NATIVE_DEFAULT_BUFFER_SIZE;

    protected NativeController() {

    }

    /**
     * Singleton: sampleRate and bufferSize take effect only on the first call; later calls return
     * the existing instance and ignore both. The listener of the latest call gets the discoveries.
     */
    public static synchronized NativeController get(int sampleRate,
                                                    int bufferSize,
                                                    final OnDiscoveryFinishedListener listener) {
        // The listener is replaced even when the instance already exists.
        NativeController.setOnNativeDiscoveryFinishedListener(listener);
        if (mInstance == null) {
            mInstance = new NativeController(sampleRate, bufferSize);
        }

        return mInstance;
    }

    protected NativeController(int sampleRate, int bufferSize) {
        this();
        this.mSampleRate = sampleRate;
        this.mBufferSize = bufferSize;
    }

    public static void setOnNativeDiscoveryFinishedListener(OnDiscoveryFinishedListener listener) {
        NativeController.mListener = listener;
    }

    public boolean isNativeInitialized() {
        return mNativeLibImported;
    }

    public boolean startNativeAudio() {
        boolean isOkay = true;
        try {
            nativeInit(mSampleRate, mBufferSize);
        } catch(UnsatisfiedLinkError ex) {
            LG.Error(TAG, "NATIVECONTROLLER:", ex);
            isOkay = false;
        }
        mNativeLibImported = isOkay;
        return isOkay;
    }

    /**
     * Stores the values first, so a later startNativeAudio() with no arguments reuses them.
     */
    public boolean startNativeAudio(int sampleRate, int bufferSize) {
        this.mSampleRate = sampleRate;
        this.mBufferSize = bufferSize;

        return startNativeAudio();
    }

    public void onDestroy() {
        try {
            nativeDestroy();
        } catch(UnsatisfiedLinkError ex) {
            LG.Error(TAG, "NATIVECONTROLLER:", ex);
        }
    }

    public boolean pauseNativeAudio() {
        boolean isOkay = true;
        try {
            nativeAudioPause();
        } catch(UnsatisfiedLinkError ex) {
            LG.Error(TAG, "NATIVECONTROLLER:", ex);
            isOkay = false;
        }
        return isOkay;
    }

    public boolean resumeNativeAudio() {
        boolean isOkay = true;
        try {
            nativeAudioResume();
        } catch(UnsatisfiedLinkError ex) {
            LG.Error(TAG, "NATIVECONTROLLER:", ex);
            isOkay = false;
        }
        return isOkay;
    }

    /**
     * Unlike most wrappers, this does not catch UnsatisfiedLinkError, so that error reaches the
     * caller. Otherwise the result is always true.
     */
    public boolean startDiscovery() {
        nativeStartDiscovery();
        return true;
    }

    public boolean stopDiscovery() {
        nativeStopDiscovery();
        return true;
    }

    public int getAudioStatus() {
        // -1 is what callers get when the native call fails.
        int status = -1;
        try {
            status = nativeGetState();
        } catch(UnsatisfiedLinkError ex) {
            LG.Error(TAG, "NATIVECONTROLLER:", ex);
        }
        return status;
    }

    public String getConnectedApbSerial() {
        String serialNumber = null;
        try {
            serialNumber = nativeGetSerialNumber();
        } catch(UnsatisfiedLinkError ex) {
            LG.Error(TAG, "NATIVECONTROLLER:", ex);
        }
        return serialNumber;
    }

    public String getFirstSerialNumber() {
        String serialNumber = null;
        try {
            serialNumber = nativeGetFirstSerialNumber();
            LG.Verbose(TAG, "NativeController.getFirstSerialNumber: %s", serialNumber);
        } catch (UnsatisfiedLinkError e) {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return serialNumber;
    }

    public String getConnectedApbIp() {
        String host = null;
        try {
            host = nativeGetHost();
            // Caching the host makes later debounced channel changes target this host through
            // nativeSetHost.
            mCurrentHost = host;
        } catch(UnsatisfiedLinkError ex) {
            LG.Error(TAG, "NATIVECONTROLLER:", ex);
        }
        return host;
    }

    public boolean hasNativeAudio() {
        boolean hasAudio = false;
        try {
            hasAudio =  nativeHasAudio();
        } catch (UnsatisfiedLinkError e) {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return hasAudio;
    }

    /**
     * Returns this for chaining. mBufferSize is not updated, so a later startNativeAudio() still
     * passes the stored size.
     */
    public NativeController setBufferSize(int bufferSize) {
        try {
            nativeSetBufferSize(bufferSize);
        } catch (UnsatisfiedLinkError e) {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return this;
    }

    /**
     * Reports the native buffered amount, falling back to the default buffer size if the call
     * fails.
     */
    public int getBufferSize() {
        int bufferSize = NATIVE_DEFAULT_BUFFER_SIZE;
        try {
            bufferSize = nativeBuffered();
        } catch (UnsatisfiedLinkError e) {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return bufferSize;
    }

    /**
     * Synchronized so the remove, store and post steps of two callers don't interleave. Example:
     * calls at 0 ms and 200 ms cancel the first post, and only the second runs, at about 550 ms.
     */
    public synchronized void queueChannelChange(String host, int channel) {
        mUiHandler.removeCallbacks(mChannelChanger);
        mCurrentChannel = channel;
        mCurrentHost = host;
        mUiHandler.postDelayed(mChannelChanger, CHANNEL_CHANGE_DEBOUNCE_MS);
    }

    /**
     * Leaves mCurrentHost as it is, so a previously stored host is still used when the change
     * runs.
     */
    public synchronized void queueChannelChange(int channel) {
        mUiHandler.removeCallbacks(mChannelChanger);
        mCurrentChannel = channel;
        mUiHandler.postDelayed(mChannelChanger, CHANNEL_CHANGE_DEBOUNCE_MS);
    }

    public int getAudioMode() {
        int audioMode = MODE_STEREO;
        try {
            int storedAudioMode = nativeGetAudioMode();
            // Any value other than mono, and any failure, maps to stereo.
            if (MODE_MONO == storedAudioMode) {
                audioMode = MODE_MONO;
            }
        } catch (UnsatisfiedLinkError e) {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return audioMode;
    }

    public String getDiscoveredApbs() {
        String discoveredApbs = null;
        try {
            discoveredApbs = nativeGetDiscoveredApbs();
        } catch (UnsatisfiedLinkError e) {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        // Null and empty both come back as null, so callers test only one case.
        return (discoveredApbs == null || discoveredApbs.isEmpty()) ? null : discoveredApbs;
    }

    public boolean hasDiscoveryFinished() {
        boolean discoveryFinished = false;
        try {
            discoveryFinished = nativeIsDiscoveryFinished();
        } catch (UnsatisfiedLinkError e) {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return discoveryFinished;
    }

    public String getDeviceIpAddress() {
        String deviceIpAddress = null;
        try {
            deviceIpAddress = nativeGetLocalIp();
        } catch (UnsatisfiedLinkError e) {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return (deviceIpAddress == null || deviceIpAddress.isEmpty()) ? null : deviceIpAddress;
    }

    public String getDeviceMacAddress() {
        String deviceMac = null;
        try {
            deviceMac = nativeGetLocalMac();
            // The Wi-Fi lookup is a fallback only for a null or empty native result. If the native
            // call throws, it is not tried and null is returned.
            if (deviceMac == null || deviceMac.isEmpty()) {
                deviceMac = WifiController.getWifiMacAddress();
            }
        } catch (UnsatisfiedLinkError e) {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return (deviceMac == null || deviceMac.isEmpty()) ? null : deviceMac;
    }

    /**
     * mCurrentChannel changes only after the native call returns without error.
     */
    protected void setChannel(int channel) {
        try {
            nativeSetChannel(channel);
            mCurrentChannel = channel;
        } catch (UnsatisfiedLinkError e) {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
    }

    protected void setChannel(String host, int channel) {
        try {
            // The boolean from nativeSetHost is ignored, so host and channel are stored whenever
            // the call does not throw.
            nativeSetHost(host, channel);
            mCurrentHost = host;
            mCurrentChannel = channel;

        } catch (UnsatisfiedLinkError e) {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
    }

    public static void setAutoStartAudio(boolean autoStartAudio) {
        mShouldAutoStartAudio = autoStartAudio;
    }

    public boolean shouldAutoStartAudio() { return mShouldAutoStartAudio; }

    /**
     * A null or empty result still marks discovery finished and is passed to the listener; the
     * success flag just keeps its earlier value.
     */
    public static void nativeDiscoveryCallback(String ips) {
        if (ips != null && !ips.isEmpty()) {
            LG.Info(TAG, "CALLBACK FROM NATIVE CODE: %s", ips);
            mNativeDiscoverySuccess = true;
        }
        mNativeDiscoveryFinished = true;
        // Reading the listener into a local once means a concurrent
        // setOnNativeDiscoveryFinishedListener(null) cannot null it between the check and the
        // call.
        OnDiscoveryFinishedListener listener = mListener;
        if (listener != null) {
            listener.onDiscoveryFinished(ips);
        }
    }

    private static native void nativeStartDiscovery();
    private static native void nativeStopDiscovery();
    private static native void nativeInit(int sampleRate, int bufferSize);
    private static native void nativeDestroy();
    private static native boolean nativeSetHost(String host, int channel);
    private static native String nativeGetHost();
    private static native void nativeAudioPause();
    private static native void nativeAudioResume();
    private static native int nativeGetState();
    private static native String nativeGetSerialNumber();
    private static native String nativeGetFirstSerialNumber();
    private static native boolean nativeHasAudio();
    private static native void nativeSetBufferSize(int bufferSize);
    private static native int nativeBuffered();
    private static native void nativeSetChannel(int channel);
    private static native int nativeGetAudioMode();
    private static native String nativeGetDiscoveredApbs();
    private static native boolean nativeIsDiscoveryFinished();
    private static native String nativeGetLocalIp();
    private static native String nativeGetLocalMac();

    static {
        // Below API 18, stlport_shared is loaded before the main library. A failing loadLibrary
        // throws UnsatisfiedLinkError out of class initialization, so the per-method catches only
        // cover individual native symbols that fail to link.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            System.loadLibrary("stlport_shared");
        }
        System.loadLibrary("native");
    }
}
