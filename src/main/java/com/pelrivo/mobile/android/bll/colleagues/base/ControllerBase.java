/*
 * Holds constants shared by the controllers: preference keys, audio mode names and codes, playback
 * state codes, native audio defaults, retry and delay timings, and format strings for the REST
 * calls. Its one piece of state is a static flag recording whether internet access is down.
 * setIsInternetDown sets it and isInternetDown reads it, from anywhere in the process.
 */
package com.pelrivo.mobile.android.bll.colleagues.base;

public abstract class ControllerBase {

    public static final String PREF_LAST_CONNECT_TIME = "lastConnectTimestamp";
    public static final String PREF_LAST_GOOD_APBS = "lastApbJsonArray";
    public static final String PREF_BUFFER_SIZE_MS = "bufferLatency";
    public static final String PREF_WIFI_LEVEL = "wifiSignalLevel";
    public static final String PREF_WIFI_SPEED = "wifiLinkSpeed";
    public static final String PREF_WIFI_DBG_ENABLED = "debugWifiEnabled";
    public static final String PREF_LAST_VOLUME = "lastVolume";

    /**
     * String names for the modes. The int MODE_ codes below are a separate encoding in which 0
     * means unknown.
     */
    public static final String APB_MODE_MONO = "mono";
    public static final String APB_MODE_STEREO = "stereo";

    public static final int DEFAULT_AD_ID = 0;

    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_MONO = 1;
    public static final int MODE_STEREO = 2;

    public static final int PREF_BUFFER_SIZE_MS_DEFAULT = 75;

    public static final int STATE_DISCOVERING = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_DROPOUT = 2;
    public static final int STATE_TIMEOUT = 1000;
    public static final int STATE_ERROR = 2000;

    public static final int NATIVE_DEFAULT_BUFFER_SIZE = 512;
    public static final int NATIVE_DEFAULT_SAMPLE_RATE = 44100;
    public static final int NATIVE_DISCOVERY_TIMEOUT_MS = 9500;
    public static final int REPORT_CHANNEL_DEFAULT = -1;

    public static final int REPORT_PERMISSION_ACCESS_COURSE_LOCATION = 127;
    public static final int BATTERY_OPTIMIZATION_IGNORE_REQUEST = 128;

    public static final int DISCOVERY_SERIAL_RETRIES = 5;
    public static final int DEFAULT_PING_INTERVAL = 60;
    public static final int DEFAULT_AD_DELAY = 10000;
    public static final int DEFAULT_AD_RETRY_MULTI_MS = 4000;
    public static final int DEFAULT_AD_RETRY_MS = 2000;

    public static final String DEFAULT_AD_FILE = "ads.json";

    public static final String STATUS_KEY = "status";
    public static final String STATUS_VALUE = "success";

    /**
     * ANDROID_FLAG opens the query string with '?', so it must come before EMBED_FLAG and every
     * other '&' parameter.
     */
    public static final String ANDROID_FLAG = "?android=1";
    public static final String EMBED_FLAG = "&embed=1";
    public static final String REST_BASE_URI = "http://www.streamhost.example/wp-content/plugins/waio/api";
    /**
     * Templates for String.format. Each takes an identifier for %s, and REST_CUSTOMIZE_URI then
     * takes two ints for wd and ht. For example, abc with 320 and 480 ends in
     * /customize/abc?android=1&embed=1&wd=320&ht=480.
     */
    public static final String REST_ADS_URI = REST_BASE_URI + "/ads/%s" + ANDROID_FLAG;
    public static final String REST_CUSTOMIZE_URI = REST_BASE_URI + "/customize/%s" + ANDROID_FLAG + EMBED_FLAG + "&wd=%d&ht=%d";
    public static final String REST_METRICS_URI = REST_BASE_URI + "/track/%s" + ANDROID_FLAG;
    public static final String METRICS_API_SESSION_ID = "session_id";

    /**
     * Volatile so a write from one thread is seen by later reads on others. The setter is
     * synchronized, but the getter reads without locking.
     */
    protected static volatile boolean mIsInternetDisconnectedOnRouter = false;

    public static synchronized void setIsInternetDown(boolean isDown) {
        mIsInternetDisconnectedOnRouter = isDown;
    }

    public static boolean isInternetDown() {
        return mIsInternetDisconnectedOnRouter;
    }

}
